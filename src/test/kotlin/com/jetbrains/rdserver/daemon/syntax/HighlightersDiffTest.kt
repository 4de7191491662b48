/*
 * Tests calculateDiff, which compares two highlighter iterators and returns the highlighters
 * removed on the old side and added on the new side. It also tests how toList drains an iterator.
 * model() builds a markup model from (start, end, key) triples, and diff() renders both result
 * lists as start-end strings.
 */
package com.jetbrains.rdserver.daemon.syntax

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.editor.markup.RangeHighlighter
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class HighlightersDiffTest {
  /**
   * Highlighters are added in the order given, which need not be position order. The first test
   * relies on this.
   */
  private fun model(vararg ranges: Triple<Int, Int, String>) = MarkupModel().apply {
    ranges.forEach { (start, end, key) -> addRangeHighlighter(start, end).textAttributesKeys = arrayOf(TextAttributesKey(key)) }
  }

  private fun diff(old: MarkupModel, new: MarkupModel): Pair<List<String>, List<String>> {
    val (removed, added) = calculateDiff(MarkupModelHighlighterIterator(old), MarkupModelHighlighterIterator(new))
    fun List<RangeHighlighter>.show() = map { "${it.startOffset}-${it.endOffset}" }
    return removed.show() to added.show()
  }

  @Test
  fun `only removed, changed and added highlighters come back, in position order`() {
    val old = model(Triple(8, 9, "A"), Triple(0, 2, "A"), Triple(4, 6, "A"))
    val new = model(Triple(0, 2, "A"), Triple(4, 6, "B"), Triple(12, 13, "A"))
    // Trace: 0-2 A is identical on both sides, so it is left out. 4-6 changes key from A to B, so
    // it appears on both sides. 8-9 exists only in old and 12-13 only in new. The removed list is
    // in position order even though 8-9 was added first.
    assertEquals(listOf("4-6", "8-9") to listOf("4-6", "12-13"), diff(old, new))
  }

  @Test
  fun `equal sets give nothing, shifted ranges give both sides, a new one around an old one is only added`() {
    val ranges = arrayOf(Triple(0, 2, "A"), Triple(5, 7, "B"))
    assertEquals(emptyList<String>() to emptyList<String>(), diff(model(*ranges), model(*ranges)))
    // Shifting a range by one counts as a removal plus an addition, even though the keys stay the
    // same.
    assertEquals(listOf("0-2", "5-7") to listOf("1-3", "6-8"), diff(model(*ranges), model(Triple(1, 3, "A"), Triple(6, 8, "B"))))
    // 4-8 starts before the kept 5-6 and contains it. Only 4-8 is reported, because 5-6 A is
    // identical on both sides.
    assertEquals(emptyList<String>() to listOf("4-8"), diff(model(Triple(5, 6, "A")), model(Triple(4, 8, "A"), Triple(5, 6, "A"))))
  }

  @Test
  fun `draining an iterator disposes it, also when it fails`() {
    val iterator = MarkupModelHighlighterIterator(model(Triple(0, 1, "A"), Triple(2, 3, "A")))
    assertEquals(2, iterator.toList().size)
    // toList disposes the iterator once it has drained it.
    assertTrue(iterator.isDisposed)
    var disposed = false
    // This iterator is never at its end and throws on current, so draining it fails on the first
    // element. The test expects dispose to run anyway.
    val failing = object : THighlighterIterator<Int> {
      override fun atEnd() = false
      override val current: Int get() = error("broken")
      override val start = 0
      override val end = 0
      override val textAttributesKeys: Array<TextAttributesKey>? = null
      override fun advance() {}
      override fun dispose() { disposed = true }
    }
    assertThrows(IllegalStateException::class.java) { failing.toList() }
    assertTrue(disposed)
  }
}
