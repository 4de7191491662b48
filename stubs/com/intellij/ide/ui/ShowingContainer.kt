// Stand-in for the IDE platform (not the real library): the components a project shows outside its frame.
package com.intellij.ide.ui

import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent

class ShowingContainer {
  val components = CopyOnWriteArrayList<JComponent>()

  fun add(component: JComponent) = components.add(component)

  fun remove(component: JComponent) = components.remove(component)

  companion object {
    private val containers = ConcurrentHashMap<Project, ShowingContainer>()

    @JvmStatic
    fun getInstance(project: Project?): ShowingContainer? = project?.let { containers.getOrPut(it) { ShowingContainer() } }
  }
}
