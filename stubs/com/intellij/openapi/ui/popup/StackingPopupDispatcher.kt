// Stand-in for the IDE platform (not the real library): the stack of shown popups; a hidden popup leaves it.
package com.intellij.openapi.ui.popup

import java.util.concurrent.CopyOnWriteArrayList

class StackingPopupDispatcher {
  val popups = CopyOnWriteArrayList<JBPopup>()

  fun onPopupHidden(popup: JBPopup) {
    popups.remove(popup)
  }

  companion object {
    private val instance = StackingPopupDispatcher()

    @JvmStatic
    fun getInstance(): StackingPopupDispatcher = instance
  }
}
