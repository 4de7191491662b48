// Stand-in for the IDE platform (not the real library): the IDE's toolkit and its focus peer, which holds the window the client has focused.
package com.intellij.platform.impl.toolkit

import java.awt.Window

class IdeKeyboardFocusManagerPeer {
  @Volatile
  private var focusedWindow: Window? = null

  fun setCurrentFocusedWindow(window: Window?) {
    focusedWindow = window
  }

  fun getCurrentFocusedWindow(): Window? = focusedWindow
}

class IdeToolkit {
  val keyboardFocusManagerPeer: IdeKeyboardFocusManagerPeer = IdeKeyboardFocusManagerPeer()

  companion object {
    private val instance = IdeToolkit()

    @JvmStatic
    fun getInstance(): IdeToolkit = instance
  }
}
