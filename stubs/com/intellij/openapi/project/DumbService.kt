// Stand-in for the IDE platform (not the real library): whether a project is indexing, which bars what is not dumb-aware.
package com.intellij.openapi.project

import java.util.concurrent.ConcurrentHashMap

class DumbService {
  @Volatile
  var isDumb: Boolean = false

  fun isUsableInCurrentContext(o: Any): Boolean = !isDumb || o is DumbAware

  companion object {
    private val instances = ConcurrentHashMap<Project, DumbService>()

    @JvmStatic
    fun getInstance(project: Project): DumbService = instances.computeIfAbsent(project) { DumbService() }
  }
}

interface DumbAware
