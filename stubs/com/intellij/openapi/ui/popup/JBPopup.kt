// Stand-in for the IDE platform (not the real library): a popup that can be shown, cancelled and disposed.
package com.intellij.openapi.ui.popup

import com.intellij.openapi.Disposable

interface JBPopup : Disposable {
  fun cancel()
  fun isVisible(): Boolean
  fun isDisposed(): Boolean
}
