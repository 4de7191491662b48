// Stand-in for the IDE platform (not the real library): mnemonics written as '&' before a letter.
package com.intellij.util.ui

object UIUtil {
  @JvmStatic
  fun getDisplayMnemonicIndex(text: String): Int = text.indexOf('&').takeIf { it < text.length - 1 } ?: -1

  @JvmStatic
  fun removeMnemonic(text: String): String = text.replaceFirst("&", "")

  private val fosterParents = java.util.WeakHashMap<javax.swing.JComponent, java.awt.Component?>()

  @JvmStatic
  fun markAsShowing(component: javax.swing.JComponent, value: Boolean) {
    component.putClientProperty("UIUtil.markAsShowing", if (value) true else null)
  }

  @JvmStatic
  fun setFosterParent(component: javax.swing.JComponent, parent: java.awt.Component?) {
    synchronized(fosterParents) { fosterParents[component] = parent }
  }
}
