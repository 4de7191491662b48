// Stand-in for the IDE platform (not the real library): a document over a string, with its line starts.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.Document

class DocumentImpl(text: CharSequence, acceptSlashR: Boolean = false) : Document {
  override val text: String = if (acceptSlashR) text.toString() else text.toString().replace("\r", "")
  private val lineStarts: List<Int> = listOf(0) + this.text.indices.filter { this.text[it] == '\n' }.map { it + 1 }
  var isWritable: Boolean = true
    private set

  override val lineCount: Int
    get() = lineStarts.size

  override fun getLineStartOffset(line: Int): Int = lineStarts[line]

  override fun getLineEndOffset(line: Int): Int = if (line + 1 < lineStarts.size) lineStarts[line + 1] - 1 else text.length

  fun setReadOnly(readOnly: Boolean) {
    isWritable = !readOnly
  }
}
