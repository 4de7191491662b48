// Stand-in for the IDE platform (not the real library): mnemonics written as '&' before a letter ('&&' is a plain '&').
package com.intellij.util.ui

object UIUtil {
  @JvmStatic
  fun getDisplayMnemonicIndex(text: String): Int {
    var removed = 0
    var i = 0
    while (i < text.length - 1) {
      if (text[i] == '&') {
        if (text[i + 1] != '&') return i - removed
        removed++
        i++
      }
      i++
    }
    return -1
  }

  @JvmStatic
  fun removeMnemonic(text: String): String {
    val result = StringBuilder()
    var i = 0
    while (i < text.length) {
      if (text[i] == '&' && i + 1 < text.length) i++
      result.append(text[i])
      i++
    }
    return result.toString()
  }
}
