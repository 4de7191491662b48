// Stand-in for the IDE platform (not the real library): creates editors for documents.
package com.intellij.openapi.editor

class EditorFactory {
  fun createEditor(document: Document): Editor = object : Editor {
    override val document: Document = document
    override val caretModel: CaretModel = CaretModel()
  }

  companion object {
    private val instance = EditorFactory()

    @JvmStatic
    fun getInstance(): EditorFactory = instance
  }
}
