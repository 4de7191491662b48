// Stand-in for the IDE platform (not the real library): the IDE window that had the focus last, as the host sets it.
package com.intellij.openapi.wm

import java.awt.Window

class IdeFocusManager {
  @Volatile
  private var lastFocusedIdeWindow: Window? = null

  fun getLastFocusedIdeWindow(): Window? = lastFocusedIdeWindow

  fun setLastFocusedIdeWindow(window: Window?) {
    lastFocusedIdeWindow = window
  }

  companion object {
    private val instance = IdeFocusManager()

    @JvmStatic
    fun getGlobalInstance(): IdeFocusManager = instance
  }
}
