// Stand-in for the IDE platform (not the real library): the text of a document line, as console filters read it.
package com.intellij.execution.impl

import com.intellij.openapi.editor.Document

object EditorHyperlinkSupport {
  @JvmStatic
  fun getLineText(document: Document, lineNumber: Int, includeEol: Boolean): String {
    val end = document.getLineEndOffset(lineNumber)
    val endWithEol = if (includeEol && end < document.text.length) end + 1 else end
    return document.text.substring(document.getLineStartOffset(lineNumber), endWithEol)
  }
}
