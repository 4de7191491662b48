// Stand-in for the IDE platform (not the real library): creates editors for documents.
package com.intellij.openapi.editor

class EditorFactory {
  fun createEditor(document: Document): Editor = com.intellij.openapi.editor.impl.EditorImpl(document)

  companion object {
    private val instance = EditorFactory()

    @JvmStatic
    fun getInstance(): EditorFactory = instance
  }
}
