// Stand-in for the generated UI automation protocol model (not the real library): a tool window as the client shows it.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.util.reactive.OptProperty

enum class BeToolWindowPosition { Left, Right, Bottom }

enum class BeToolWindowState { Hidden, Shown, Active }

class BeToolWindow(title: String, var position: BeToolWindowPosition, val canCloseContents: Boolean = true, val sideTool: Boolean = false) {
  val title = BeLabel(false).apply { text.set(title) }
  val state = OptProperty<BeToolWindowState>()
}
