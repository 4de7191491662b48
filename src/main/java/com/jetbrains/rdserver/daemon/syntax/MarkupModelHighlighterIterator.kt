/*
 * Iterates over a snapshot of a markup model's highlighters and exposes each one's range and
 * attribute keys; callers check atEnd, read, then advance.
 */
package com.jetbrains.rdserver.daemon.syntax

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.editor.markup.RangeHighlighter

// Walks a markup model's highlighters in position order: by start offset, then by end offset.
class MarkupModelHighlighterIterator(model: MarkupModel) : THighlighterIterator<RangeHighlighter> {
  /**
   * The list is a sorted copy, so highlighters added later are never seen. The sort is stable, so
   * highlighters with equal offsets keep the model's order.
   */
  private var highlighters = model.allHighlighters.sortedWith(compareBy({ it.startOffset }, { it.endOffset }))
  private var index = 0
  var isDisposed: Boolean = false
    private set

  override fun atEnd(): Boolean = index >= highlighters.size
  override val current: RangeHighlighter
    get() = highlighters[index]
  override val start: Int
    get() = current.startOffset
  override val end: Int
    get() = current.endOffset
  override val textAttributesKeys: Array<TextAttributesKey>?
    get() = current.textAttributesKeys

  override fun advance() {
    index++
  }

  override fun dispose() {
    isDisposed = true
    // An empty list makes atEnd true from here on, because the index is never negative.
    highlighters = emptyList()
  }
}
