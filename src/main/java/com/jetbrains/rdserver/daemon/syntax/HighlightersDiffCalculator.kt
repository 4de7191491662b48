/*
 * Diffs two highlighter iterators by start offset, keeping mismatched entries from each side, and
 * drains an iterator into a list before disposing it.
 */
package com.jetbrains.rdserver.daemon.syntax

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.jetbrains.rd.platform.util.userData

/**
 * Stored in user data; compared with contentEquals in the diff, where two nulls match.
 */
var RangeHighlighter.textAttributesKeys: Array<TextAttributesKey>? by userData()

/**
 * Walks both iterators side by side and collects the highlighters that exist in only one of them
 * or differ in range or text attributes.
 */
fun <TOld, TNew> calculateDiff(
  old: THighlighterIterator<TOld>,
  new: THighlighterIterator<TNew>
): Pair<List<TOld>, List<TNew>> {
  val diffsOld = mutableListOf<TOld>()
  val diffsNew = mutableListOf<TNew>()

  while (!old.atEnd() || !new.atEnd()) {
    // An entry starting before the other side's current one has no partner and joins the diff.
    while (!old.atEnd() && (new.atEnd() || old.start < new.start)) {
      diffsOld += old.current
      old.advance()
    }

    while (!new.atEnd() && (old.atEnd() || old.start > new.start)) {
      diffsNew += new.current
      new.advance()
    }

    if (!old.atEnd() && !new.atEnd()) {
      // Same start: the pair differs if ends or keys differ, e.g. old 5..10 and new 5..12 are both
      // reported.
      if (old.start != new.start || old.end != new.end || !old.textAttributesKeys.contentEquals(new.textAttributesKeys)) {
        diffsOld.add(old.current)
        diffsNew.add(new.current)
      }
      new.advance()
      old.advance()
    }
  }

  assert(old.atEnd() && new.atEnd())

  return Pair(diffsOld, diffsNew)
}

fun <T> THighlighterIterator<T>.toList(): List<T> {
  val result = mutableListOf<T>()

  try {
    while (!atEnd()) {
      result += current
      advance()
    }
  } catch (e: Throwable) {
    // Dispose on failure too, then rethrow.
    dispose()
    throw e
  }

  dispose()

  return result
}
