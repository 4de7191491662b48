// Stand-in for the IDE platform (not the real library): the loaded and unloaded modules of a project.
package com.intellij.openapi.module

import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class ModuleManager {
  val modules: MutableList<Module> = CopyOnWriteArrayList()
  val unloadedModules: MutableMap<String, UnloadedModuleDescription> = ConcurrentHashMap()

  fun getUnloadedModuleDescription(moduleName: String): UnloadedModuleDescription? = unloadedModules[moduleName]

  companion object {
    private val managers = ConcurrentHashMap<Project, ModuleManager>()

    @JvmStatic
    fun getInstance(project: Project): ModuleManager = managers.computeIfAbsent(project) { ModuleManager() }
  }
}
