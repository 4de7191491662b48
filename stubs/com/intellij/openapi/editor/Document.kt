// Stand-in for the IDE platform (not the real library): the text of a document, split in lines.
package com.intellij.openapi.editor

interface Document {
  val text: String
  val lineCount: Int

  fun getLineStartOffset(line: Int): Int

  fun getLineEndOffset(line: Int): Int
}
