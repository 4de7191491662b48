// Stand-in for the IDE platform (not the real library): mnemonics written as '&' before a letter.
package com.intellij.util.ui

object UIUtil {
  @JvmStatic
  fun getDisplayMnemonicIndex(text: String): Int = text.indexOf('&').takeIf { it < text.length - 1 } ?: -1

  @JvmStatic
  fun removeMnemonic(text: String): String = text.replaceFirst("&", "")
}
