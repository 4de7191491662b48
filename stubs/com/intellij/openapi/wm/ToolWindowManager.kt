// Stand-in for the IDE platform (not the real library): a project's tool window manager (the project service of plugin.xml), tool window factories and their declarations, anchors and types.
package com.intellij.openapi.wm

import com.intellij.openapi.components.service
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

abstract class ToolWindowManager {
  abstract fun getToolWindow(id: String?): ToolWindow?

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ToolWindowManager = project.service()
  }
}

interface ToolWindowFactory {
  fun createToolWindowContent(project: Project, toolWindow: ToolWindow)

  fun init(toolWindow: ToolWindow) {}

  fun shouldBeAvailable(project: Project): Boolean = true

  suspend fun manage(toolWindow: ToolWindow, toolWindowManager: ToolWindowManager) {}
}

class ToolWindowEP(val id: String, val factoryClass: String) {
  fun getToolWindowFactory(): ToolWindowFactory = Class.forName(factoryClass).getDeclaredConstructor().newInstance() as ToolWindowFactory

  companion object {
    @JvmField
    val EP_NAME = ExtensionPointName<ToolWindowEP>("com.intellij.toolWindow")
  }
}

enum class ToolWindowAnchor { LEFT, RIGHT, BOTTOM }

enum class ToolWindowType { DOCKED, FLOATING }

enum class ToolWindowContentUiType { TABBED, COMBO }
