// Stand-in for the IDE platform (not the real library): the tool window manager that activates tool windows, and the panel around a tool window's component.
package com.intellij.openapi.wm.impl

import com.intellij.openapi.wm.ToolWindowManager
import javax.swing.JPanel

abstract class ToolWindowManagerImpl : ToolWindowManager() {
  abstract fun activateToolWindow(id: String, runnable: Runnable?, autoFocusContents: Boolean)
}

abstract class InternalDecorator : JPanel(java.awt.BorderLayout())
