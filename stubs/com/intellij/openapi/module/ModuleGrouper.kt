// Stand-in for the IDE platform (not the real library): groups the modules of a project.
package com.intellij.openapi.module

import com.intellij.openapi.project.Project

class ModuleGrouper(private val project: Project) {
  val allModules: List<Module>
    get() = ModuleManager.getInstance(project).modules

  companion object {
    @JvmStatic
    fun instanceFor(project: Project): ModuleGrouper = ModuleGrouper(project)
  }
}
