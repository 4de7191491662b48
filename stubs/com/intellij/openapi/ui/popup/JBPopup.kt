// Stand-in for the IDE platform (not the real library): a popup, its listeners and events, and the stack of shown popups.
package com.intellij.openapi.ui.popup

import com.intellij.openapi.Disposable
import java.util.concurrent.CopyOnWriteArrayList

interface JBPopup : Disposable {
  fun cancel()
  fun isVisible(): Boolean
  fun isDisposed(): Boolean
}

interface JBPopupListener {
  fun beforeShown(event: LightweightWindowEvent) {}
  fun onClosed(event: LightweightWindowEvent) {}
}

class LightweightWindowEvent @JvmOverloads constructor(val source: Any, val isOk: Boolean = false)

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
