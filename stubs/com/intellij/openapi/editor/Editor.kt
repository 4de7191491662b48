// Stand-in for the IDE platform (not the real library): an editor shows a document and holds a caret.
package com.intellij.openapi.editor

interface Editor {
  val document: Document
  val caretModel: CaretModel

  val isDisposed: Boolean
    get() = false

  fun getContentComponent(): javax.swing.JComponent

  fun <T> getUserData(key: com.intellij.openapi.util.Key<T>): T?

  fun visualToLogicalPosition(position: VisualPosition): LogicalPosition
}
