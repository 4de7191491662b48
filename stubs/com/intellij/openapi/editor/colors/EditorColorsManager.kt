// Stand-in for the IDE platform (not the real library): holds the global colour scheme, with the hyperlink colours set.
package com.intellij.openapi.editor.colors

import com.intellij.openapi.editor.markup.TextAttributes
import java.awt.Color
import java.awt.Font

class EditorColorsManager {
  val globalScheme: EditorColorsScheme = EditorColorsScheme().apply {
    setAttributes(CodeInsightColors.HYPERLINK_ATTRIBUTES, TextAttributes(Color.BLUE, null, Font.PLAIN))
    setAttributes(CodeInsightColors.FOLLOWED_HYPERLINK_ATTRIBUTES, TextAttributes(Color.MAGENTA, null, Font.PLAIN))
  }

  companion object {
    private val instance = EditorColorsManager()

    @JvmStatic
    fun getInstance(): EditorColorsManager = instance
  }
}
