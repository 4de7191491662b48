// Stand-in for the IDE platform (not the real library): a tool window the host registered, with its id and stripe-button state; nothing else is supported.
package com.intellij.openapi.wm.impl

import com.intellij.openapi.wm.ToolWindow
import java.lang.reflect.Proxy

private val unsupported = Proxy.newProxyInstance(ToolWindow::class.java.classLoader, arrayOf(ToolWindow::class.java)) { _, method, _ ->
  throw UnsupportedOperationException(method.name)
} as ToolWindow

/**
 * Other ToolWindow methods throw UnsupportedOperationException here, unlike the platform's
 * implementation.
 */
class ToolWindowImpl(private val id: String) : ToolWindow by unsupported {
  private var showStripeButton = true

  override fun getId(): String = id

  override fun isShowStripeButton(): Boolean = showStripeButton

  override fun setShowStripeButton(value: Boolean) {
    showStripeButton = value
  }
}
