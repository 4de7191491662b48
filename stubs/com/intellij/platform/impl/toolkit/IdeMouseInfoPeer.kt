// Stand-in for the IDE platform (not the real library): the window under the client's mouse, from the mouse events it sends.
package com.intellij.platform.impl.toolkit

import java.awt.Window
import java.awt.event.MouseEvent

object IdeMouseInfoPeer {
  @Volatile
  var windowUnderMouse: Window? = null
    private set

  @JvmStatic
  fun processMouseEvent(event: MouseEvent, window: Window) {
    windowUnderMouse = if (event.id == MouseEvent.MOUSE_EXITED) null else window
  }
}
