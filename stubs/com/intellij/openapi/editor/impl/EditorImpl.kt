// Stand-in for the IDE platform (not the real library): an editor with its content component and user data; no folding, fixed-size cells.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.CaretModel
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.VisualPosition
import com.intellij.openapi.util.Key
import java.awt.Point
import java.util.concurrent.ConcurrentHashMap
import javax.swing.JComponent

open class EditorImpl(override val document: Document) : Editor {
  override val caretModel: CaretModel = CaretModel()
  private val contentComponent = EditorComponentImpl(this)
  private val userData = ConcurrentHashMap<Key<*>, Any>()

  override fun getContentComponent(): JComponent = contentComponent

  @Suppress("UNCHECKED_CAST")
  override fun <T> getUserData(key: Key<T>): T? = userData[key] as T?

  fun <T : Any> putUserData(key: Key<T>, value: T) {
    userData[key] = value
  }

  override fun visualToLogicalPosition(position: VisualPosition): LogicalPosition = LogicalPosition(position.line, position.column, position.leansRight)

  fun xyToLogicalPosition(point: Point): LogicalPosition = LogicalPosition(point.y / LINE_HEIGHT, point.x / COLUMN_WIDTH)

  companion object {
    const val LINE_HEIGHT = 16
    const val COLUMN_WIDTH = 8
  }

  var editorKind: com.intellij.openapi.editor.EditorKind = com.intellij.openapi.editor.EditorKind.MAIN_EDITOR
  val selectionModel: com.intellij.openapi.editor.SelectionModel = com.intellij.openapi.editor.SelectionModel()
  val scrollPane: javax.swing.JScrollPane by lazy { javax.swing.JScrollPane(contentComponent) }
  val component: JComponent by lazy { javax.swing.JPanel(java.awt.BorderLayout()).also { it.add(scrollPane) } }

  @JvmName("caretModelOf")
  fun getCaretModel(): CaretModel = caretModel

  var isPaintingSuppressed: Boolean = false
    private set

  fun suppressPainting(suppress: Boolean) {
    isPaintingSuppressed = suppress
  }
}
