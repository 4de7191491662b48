// Stand-in for the IDE platform (not the real library): the name a colour scheme keeps text attributes under.
package com.intellij.openapi.editor.colors

data class TextAttributesKey(val externalName: String) {
  companion object {
    @JvmStatic
    fun createTextAttributesKey(externalName: String): TextAttributesKey = TextAttributesKey(externalName)
  }
}
