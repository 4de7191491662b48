// Stand-in for the IDE platform (not the real library): an open project with its project-level services.
package com.intellij.openapi.project

import com.intellij.ide.plugins.ServiceLevel
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.ComponentManagerImpl

interface Project : ComponentManager {
  val name: String

  val isDisposed: Boolean
}

class ProjectImpl(override val name: String) : ComponentManagerImpl(ServiceLevel.PROJECT), Project {
  override fun acceptsClient(client: String?): Boolean = client == null

  override fun constructorArguments(): List<Any> = listOf(this, ApplicationManager.getApplication())
}

object ProjectManager {
  private val projects = java.util.concurrent.CopyOnWriteArrayList<Project>()

  @JvmStatic
  fun getOpenProjects(): List<Project> = projects.toList()

  @JvmStatic
  fun openProject(name: String): Project = ProjectImpl(name).also { projects.add(it) }
}
