/*
 * Converts a NewItemSimplePopupPanel into a backend UI model. It walks the panel's Swing tree,
 * converts each component, and takes the first text box and the first tree grid from the result.
 * It then wires Enter, arrow-key and double-click handling that drive the panel's apply action and
 * the grid's selection. The result is the text box alone, the bare grid, both stacked in a
 * vertical grid, or a fallback label. The companion object builds the fallback label's bundle key
 * through decodeString and caches it.
 */
package com.jetbrains.rdserver.ui.converters.custom

import com.intellij.ide.ui.newItemPopup.NewItemSimplePopupPanel
import com.intellij.openapi.actionSystem.CommonShortcuts
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeScrollSettings
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine
import com.jetbrains.ide.model.uiautomation.ValidationStyle
import com.jetbrains.rd.platform.util.TreeTraverse
import com.jetbrains.rd.ui.bedsl.withCustomShortcut
import com.jetbrains.rd.ui.bedsl.withDoubleClick
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.ui.bedsl.dsl.verticalGrid
import com.jetbrains.rd.ui.bedsl.extensions.descendants
import com.jetbrains.rd.ui.bedsl.extensions.descendantsOfType
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.ui.converters.RdConverter
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel

import javax.swing.JComponent

class NewItemSimplePopupPanelConverter : RdConverter<NewItemSimplePopupPanel> {

  /**
   * Returns null from the when only when there is no text box and the grid has at most one row (or
   * is absent), which leads to the fallback label.
   */
  override fun convert(component: NewItemSimplePopupPanel, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
    // Depth-first over JComponent children; each component is converted with toBeModel and
    // expanded into all of its model descendants, so nested controls are searched too.
    val descendants = TreeTraverse.descendantsDfs(component) { it.components.filterIsInstance<JComponent>().asSequence() }
      .flatMap { it.toBeModel(trackOptions, lifetime).descendants() }

    val textBox = descendants.filterIsInstance<BeTextBox>().firstOrNull()
    textBox?.validationStyle?.set(ValidationStyle.InnerBorder)

    val list = descendants.filterIsInstance<BeTreeGrid>().firstOrNull()

    val textBoxBehaviorWrapper =
      textBox?.let {
        // Enter in the text box fires the panel's apply action with a null argument, whether or
        // not a list exists.
        it.withCustomShortcut(lifetime, CommonShortcuts.ENTER, true) {
          component.applyAction.consume(null)
        }
      }

    val listBehaviorWrapper =
      when {
        list == null -> textBoxBehaviorWrapper
        // With zero or one rows, no arrow navigation or double-click is added, and only the text
        // box wrapper is used.
        list.fakeRoot.children.isEmpty() || list.fakeRoot.children.size == 1 -> textBoxBehaviorWrapper
        else -> {
          when {
            // Without a text box there is nothing to carry the arrow shortcuts, so the plain grid
            // leaves convert directly.
            textBoxBehaviorWrapper == null -> return list
            else -> {
              list.configuration.autoScroll.set(BeScrollSettings.AUTOSCROLL_TO_SELECTION)

              // A snapshot taken once; the arrow handlers index into this list, not into the
              // grid's live rows.
              val selectableList = list.descendantsOfType(BeTreeGridLine::class.java).toList()
              // Re-evaluated on each key press; it yields -1 when no line is selected, and then
              // both arrow handlers do nothing.
              val selectionIndex = { selectableList.indexOfFirst { it.isSelected.value } }

              val moveUpBehavior = textBoxBehaviorWrapper.withCustomShortcut(lifetime, CommonShortcuts.getMoveUp(), true) {
                val i = selectionIndex()
                if (i >= 0) {
                  selectableList[i].isSelected.value = false
                  // Moving up from the first line wraps to the last; with 4 lines, i = 0 gives
                  // index 3, and i = 2 gives 1.
                  val index = if (i == 0) selectableList.lastIndex else i - 1
                  selectableList[index].isSelected.value = true
                }
              }

              // Arrow shortcuts are bound on the text box wrapper, so the user can move the
              // selection while the focus stays in the text box.
              moveUpBehavior.withCustomShortcut(lifetime, CommonShortcuts.getMoveDown(), true) {
                val i = selectionIndex()
                if (i >= 0) {
                  selectableList[i].isSelected.value = false
                  // Moving down from the last line wraps to the first; with 4 lines, i = 3 gives
                  // index 0.
                  val index = if (i == selectableList.lastIndex) 0 else i + 1
                  selectableList[index].isSelected.value = true
                }
              }

              // Double-clicking the grid fires the same apply action as Enter in the text box.
              val behaviorWrapper = list.withDoubleClick(lifetime) {
                component.applyAction.consume(null)
              }

              // The text box goes above the grid, and each sits in its own row.
              verticalGrid {
                row { textBoxBehaviorWrapper }
                row { behaviorWrapper }
              }
            }
          }
        }
      }

    // The decodeString call supplies the bundle key for the label's message.
    return listBehaviorWrapper ?: label(SplitBackendBundle.message(decodeString(1235596890 + 14972, 1235596890 - 10576, 24252444727012L.toInt())))
  }

  private companion object {
    // Per-position masks applied to the characters of each encoded chunk.
    private val CHUNK_KEY = intArrayOf(27, 90, 9, 106, 2, 1, 71)

    // Start offset for the rolling keys, selected by the first character of an entry.
    private val DECODE_TABLE = intArrayOf(
      105, 222, 24, 211, 190, 12, 181, 22, 255, 42,
      14, 141, 227, 71, 231, 207, 40, 204, 160, 78,
      58, 53, 147, 132, 223, 175, 6, 72, 159, 128,
      87, 69, 89, 3, 154, 174, 212, 176, 62, 39,
      97, 203, 108, 145, 225, 48, 151, 37, 10, 66,
      73, 1, 251, 133, 136, 215, 253, 194, 123, 47,
      228, 249, 236, 34, 35, 252, 180, 244, 209, 169,
      52, 33, 94, 56, 91, 240, 120, 198, 30, 63,
      98, 65, 68, 82, 213, 142, 104, 11, 7, 191,
      153, 32, 208, 163, 241, 67, 2, 235, 172, 44,
      15, 16, 54, 144, 185, 101, 41, 218, 127, 109,
      238, 115, 83, 43, 210, 121, 111, 192, 119, 254,
      245, 150, 77, 165, 106, 76, 206, 202, 134, 25,
      158, 250, 126, 96, 168, 237, 197, 8, 234, 60,
      84, 140, 0, 219, 242, 13, 5, 167, 46, 57,
      51, 195, 179, 226, 9, 113, 86, 23, 80, 230,
      182, 161, 157, 93, 184, 27, 232, 149, 122, 79,
      18, 201, 116, 81, 216, 171, 200, 187, 19, 118,
      162, 148, 138, 146, 137, 233, 99, 220, 239, 61,
      135, 107, 17, 156, 170, 217, 21, 199, 247, 45,
      214, 164, 243, 49, 152, 143, 20, 55, 205, 103,
      70, 155, 114, 29, 224, 246, 193, 248, 188, 110,
      186, 100, 196, 166, 125, 74, 117, 38, 28, 130,
      4, 36, 178, 75, 112, 139, 173, 88, 131, 189,
      102, 26, 177, 124, 50, 229, 221, 59, 129, 90,
      31, 85, 64, 95, 183, 92,
    )

    /**
     * The second readChunks call starts writing at the count returned by the first, so the two
     * sources fill consecutive slots.
     */
    private val encodedStrings: Array<String?> = arrayOfNulls<String>(11).also { strings ->
      val count = readChunks("", '\t'.code, 62, strings, 0)
      readChunks("", 2, 111, strings, count)
    }

    /**
     * Filled lazily by decodeString, which reuses an entry on later calls with the same index.
     */
    private val decodedStrings = arrayOfNulls<String>(11)

    // Splits a length-prefixed source into entries, unmasking each one.
    private fun readChunks(source: String, firstLength: Int, mask: Int, target: Array<String?>, start: Int): Int {
      var count = start
      var position = -1
      var length = firstLength
      while (true) {
        // An empty source returns start unchanged and writes nothing.
        if (source.isEmpty()) return count
        // Skips the length character; position starts at -1, so the first entry begins at 0 and
        // uses firstLength. For example, with firstLength 3, chars 0..2 are read, and the char at
        // 3 gives the next length.
        position++
        val chars = source.substring(position, position + length).toCharArray()
        for (j in chars.indices) {
          chars[j] = (chars[j].code xor (mask xor CHUNK_KEY[j % 7])).toChar()
        }
        target[count++] = String(chars).intern()
        position += length
        if (position >= source.length) {
          return count
        }
        length = source[position].code
      }
    }

    private fun decodeString(first: Int, second: Int, key: Int): String {
      // Keeps only the low 16 bits of the combined value as the slot index.
      val index = (first xor key xor 0xffffa636.toInt()) and 0xffff
      decodedStrings[index]?.let { return it }
      // A slot with no encoded entry returns an empty string and caches nothing.
      val chars = encodedStrings[index]?.toCharArray() ?: return ""
      val shift = DECODE_TABLE[chars[0].code and 0xff]
      val seed = second xor key
      // Subtracting shift can go negative; 256 is added back to stay within 0..255, so a low byte
      // of 5 with shift 20 gives 241.
      var evenKey = (seed and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      // Takes the seed's second byte as the key for odd positions, wrapped the same way.
      var oddKey = ((seed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          // Rotates the 8-bit key right by 3 and mixes in the just-decoded char; key 1 becomes 32
          // before the XOR, so every char depends on the ones before it.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
        }
        else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      val decoded = String(chars).intern()
      // Cached so that later calls with the same index skip decoding.
      decodedStrings[index] = decoded
      return decoded
    }
  }

}
