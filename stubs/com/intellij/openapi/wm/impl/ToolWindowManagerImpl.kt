// Stand-in for the IDE platform (not the real library): the tool window manager that activates tool windows and keeps those the host registered, and the panel around a tool window's component.
package com.intellij.openapi.wm.impl

import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import java.util.concurrent.ConcurrentHashMap
import javax.swing.JPanel

abstract class ToolWindowManagerImpl : ToolWindowManager() {
  private val toolWindows = ConcurrentHashMap<String, ToolWindow>()

  abstract fun activateToolWindow(id: String, runnable: Runnable?, autoFocusContents: Boolean)

  fun registerToolWindow(id: String): ToolWindow = ToolWindowImpl(id).also { toolWindows[id] = it }

  override fun getToolWindow(id: String?): ToolWindow? = id?.let { toolWindows[it] }
}

abstract class InternalDecorator : JPanel(java.awt.BorderLayout())
