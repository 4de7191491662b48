/*
 * A cursor over highlighted ranges: check atEnd before reading current, start, end or the keys,
 * then advance.
 */
package com.jetbrains.rdserver.daemon.syntax

import com.intellij.openapi.editor.colors.TextAttributesKey

interface THighlighterIterator<T> {
  fun atEnd(): Boolean
  val current: T
  val start: Int
  val end: Int
  val textAttributesKeys: Array<TextAttributesKey>?
  fun advance()
  fun dispose()
}
