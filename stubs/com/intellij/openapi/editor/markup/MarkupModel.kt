// Stand-in for the IDE platform (not the real library): the highlighters of a document, in the order they were added.
package com.intellij.openapi.editor.markup

import com.intellij.openapi.util.UserDataHolderBase
import java.util.concurrent.CopyOnWriteArrayList

class MarkupModel {
  private val highlighters = CopyOnWriteArrayList<RangeHighlighter>()
  val allHighlighters: Array<RangeHighlighter>
    get() = highlighters.toTypedArray()

  fun addRangeHighlighter(startOffset: Int, endOffset: Int): RangeHighlighter {
    val highlighter = object : UserDataHolderBase(), RangeHighlighter {
      override val startOffset = startOffset
      override val endOffset = endOffset
    }
    highlighters.add(highlighter)
    return highlighter
  }
}
