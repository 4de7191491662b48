/*
 * Chooses how a backend tool window is extracted for a client session, returning a
 * ToolWindowExtractorMode. getBackendToolWindowMode tries a registry override first, then a
 * matching view-model extractor, then the extractor extension point, then the factory type, and
 * finally a built-in table keyed by tool window id and session role. The ids and registry keys
 * that the table compares against are kept as encoded text, turned into strings on demand by
 * decodeString and cached per slot. The text is unpacked once, when the object is initialized.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorEP
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorMode
import com.intellij.ui.viewModel.extraction.ToolWindowViewModelExtractor
import com.intellij.ui.viewModel.extraction.ViewModelToolWindowFactory
import com.intellij.util.PlatformUtils
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.debugger.BackendDebuggerHost

object BackendToolWindowModeProvider {
  // Per-position xor mask applied while unpacking the packed string table
  private val segmentMask = intArrayOf(59, 97, 49, 14, 14, 64, 93)

  // Substitution table selecting the initial key from the first char of an encoded string
  private val shiftTable = intArrayOf(
    29, 52, 98, 153, 66, 135, 217, 204, 160, 110,
    56, 203, 198, 120, 231, 16, 255, 211, 82, 138,
    76, 50, 115, 129, 130, 212, 187, 184, 64, 80,
    205, 9, 240, 191, 254, 151, 83, 30, 168, 155,
    200, 35, 67, 40, 21, 128, 19, 65, 78, 46,
    235, 208, 11, 210, 159, 99, 114, 48, 170, 182,
    72, 25, 228, 134, 70, 209, 232, 150, 84, 247,
    42, 222, 87, 123, 244, 147, 145, 17, 27, 10,
    154, 121, 193, 196, 253, 144, 119, 47, 106, 197,
    111, 94, 39, 169, 107, 93, 183, 172, 223, 251,
    176, 216, 127, 124, 81, 225, 199, 157, 143, 161,
    195, 133, 181, 206, 7, 192, 102, 88, 91, 97,
    68, 136, 188, 116, 242, 156, 34, 90, 238, 230,
    101, 226, 201, 3, 148, 215, 103, 22, 75, 104,
    126, 51, 162, 165, 194, 54, 20, 2, 219, 142,
    18, 131, 57, 243, 24, 207, 117, 63, 189, 100,
    139, 43, 190, 53, 202, 179, 74, 140, 171, 1,
    89, 185, 36, 45, 236, 55, 178, 213, 125, 8,
    26, 214, 23, 73, 4, 233, 158, 250, 5, 177,
    141, 249, 234, 85, 95, 58, 71, 113, 149, 61,
    174, 186, 220, 246, 180, 31, 108, 59, 44, 164,
    15, 241, 62, 245, 137, 86, 77, 112, 60, 252,
    237, 92, 221, 166, 152, 229, 41, 6, 105, 28,
    49, 227, 122, 132, 173, 175, 163, 167, 109, 239,
    248, 38, 14, 37, 12, 146, 218, 96, 118, 0,
    32, 33, 13, 224, 79, 69
  )

  /**
   * Declared after segmentMask because object properties initialize top to bottom and unpackPart
   * reads segmentMask; moving this line above it would make that read happen before the mask
   * exists.
   */
  private val encodedStrings: Array<String?> = unpackStrings()
  /**
   * Same size as encodedStrings, so any slot valid in one is valid in the other; a null entry
   * means that slot has not been decoded yet.
   */
  private val decodedStrings = arrayOfNulls<String>(25)

  /**
   * A null id short-circuits to DISABLE. Otherwise the first source that yields a mode wins, in
   * the order shown.
   */
  fun getBackendToolWindowMode(id: String?, session: ClientProjectSession): ToolWindowExtractorMode {
    val mode = if (id == null) {
      ToolWindowExtractorMode.DISABLE
    }
    else {
      // A registry override beats every other source, including an extractor registered for the
      // same id.
      getForcedMode(id) ?: run {
        val extractor: ToolWindowViewModelExtractor? = findViewModelExtractor(id, session)
        if (extractor != null) {
          return@run extractor.mode
        }
        // Only the first extension whose id matches is used; later duplicates are ignored.
        val ep = ToolWindowExtractorEP.EP_NAME.findFirstSafe { it.id == id }
        if (ep != null) {
          return@run ep.mode
        }
        val factory: ToolWindowFactory? = findToolWindowFactory(id)
        // Any ViewModelToolWindowFactory gets PER_CLIENT without consulting the built-in table.
        if (factory is ViewModelToolWindowFactory) {
          ToolWindowExtractorMode.PER_CLIENT
        }
        else {
          getDefaultMode(id, session)
        }
      }
    }
    // Applies to every path above, forced modes included: a controller session never receives a
    // mode flagged isUnsupported and gets DISABLE instead, while other sessions keep the mode
    // unchanged.
    if (session.isController && mode.isUnsupported) {
      return ToolWindowExtractorMode.DISABLE
    }
    return mode
  }

  /**
   * Checks run in order and the first match returns, so an id listed twice takes its earlier mode.
   */
  private fun getDefaultMode(id: String, session: ClientProjectSession): ToolWindowExtractorMode {
    // toInt keeps only the low 32 bits; every lookup in this method shares this key, so changing
    // it changes which slot each call reads.
    val key = 31633513898609L.toInt()
    if (decodeString(1079754660 - 12763, -1079754660 - -14414, key) == id) {
      return ToolWindowExtractorMode.MIRROR
    }
    if (decodeString(1079754660 - 12762, -1079754660 - -1315, key) == id) {
      return ToolWindowExtractorMode.MIRROR
    }
    if (decodeString(1079754660 - 12761, 1079754660 + 7916, key) == id) {
      return ToolWindowExtractorMode.MIRROR
    }
    if (decodeString(1079754660 - 12760, 1079754660 + 4400, key) == id) {
      return ToolWindowExtractorMode.MIRROR
    }
    if (decodeString(1079754660 - 12759, 1079754660 + 13382, key) == id) {
      return ToolWindowExtractorMode.FALLBACK
    }
    if (decodeString(1079754660 - 12758, 1079754660 + 9899, key) == id) {
      return ToolWindowExtractorMode.DISABLE
    }
    val appSession: ClientAppSession = session.appSession
    // These checks apply only when the application session is the controller.
    if (appSession.isController) {
      if (decodeString(1079754660 - 12757, -1079754660 - -5115, key) == id) {
        return if (Registry.`is`(decodeString(1079754660 - 12772, -1079754660 - 11981, key))) {
          ToolWindowExtractorMode.PROJECTOR_INSTANCING
        }
        else {
          ToolWindowExtractorMode.PER_CLIENT
        }
      }
      if (decodeString(1079754660 - 12771, -1079754660 - 9242, key) == id &&
          !Registry.`is`(decodeString(1079754660 - 12770, -1079754660 - -11885, key))) {
        return ToolWindowExtractorMode.MIRROR
      }
      if (decodeString(1079754660 - 12769, -1079754660 - -4221, key) == id &&
          !BackendDebuggerHost.useLuxDebugger(appSession)) {
        return ToolWindowExtractorMode.FALLBACK
      }
      // Inside the controller branch, every id not caught above, except this one, gets
      // PROJECTOR_STEALING, so the checks after this block are reached only for non-controller
      // sessions.
      if (decodeString(1079754660 - 12768, -1079754660 - -824, key) != id) {
        return ToolWindowExtractorMode.PROJECTOR_STEALING
      }
      // The one remaining id chooses between instancing and FALLBACK using a registry flag.
      return if (Registry.`is`(decodeString(1079754660 - 12767, 1079754660 - 7812, key))) {
        ToolWindowExtractorMode.PROJECTOR_INSTANCING
      }
      else {
        ToolWindowExtractorMode.FALLBACK
      }
    }
    if (decodeString(1079754660 - 12766, -1079754660 - -102, key) == id &&
        Registry.`is`(decodeString(1079754660 - 12765, 1079754660 + 2082, key))) {
      return ToolWindowExtractorMode.MIRROR
    }
    if (decodeString(1079754660 - 12748, 1079754660 - 2491, key) == id) {
      return ToolWindowExtractorMode.MIRROR
    }
    if (decodeString(1079754660 - 12747, 1079754660 - 6843, key) == id) {
      return ToolWindowExtractorMode.PER_CLIENT
    }
    if (decodeString(1079754660 - 12746, -1079754660 - 9656, key) == id) {
      return ToolWindowExtractorMode.PER_CLIENT
    }
    // Unknown ids fall through to UNSUPPORTED, which the caller turns into DISABLE for controller
    // sessions.
    return ToolWindowExtractorMode.UNSUPPORTED
  }

  /**
   * True only when id exactly equals one of two stored ids.
   */
  fun isSafeToolWindow(id: String): Boolean {
    val key = 83826685113992L.toInt()
    return decodeString(1808372790 + 1258, 1808372790 + 7130, key) == id ||
           decodeString(1808372790 + 1263, 1808372790 + 11198, key) == id
  }

  private fun getForcedMode(id: String): ToolWindowExtractorMode? {
    val key = 5202527646507L.toInt()
    val rawValue = Registry.stringValue(decodeString(1322234160 - 5289, 1322234160 - 6366, key))
    // An empty registry value means no overrides are configured.
    if (rawValue.isEmpty()) {
      return null
    }

    // Entries have the form "<tool window id>=<mode>" and are separated by ';'
    for (entry in rawValue.split(';')) {
      // The limit of 2 keeps any further '=' in the mode part; for example, "a=b=c" gives id "a"
      // and mode "b=c", which then fails valueOf. An entry with no '=' is skipped.
      val parts = entry.split('=', limit = 2)
      if (parts.size != 2) {
        continue
      }
      val toolWindowId = parts[0].trim()
      val modeName = parts[1].trim()
      // Matching is exact after trimming. The first entry for this id with a valid mode name wins,
      // and an invalid name only logs a warning before later entries are tried.
      if (id != toolWindowId) {
        continue
      }
      try {
        return ToolWindowExtractorMode.valueOf(modeName)
      }
      catch (e: IllegalArgumentException) {
        Logger.getInstance(BackendToolWindowModeProvider::class.java).warn(e)
      }
    }
    return null
  }

  fun getSupportedToolWindowsList(): String {
    val key = 111342543750379L.toInt()
    return if (PlatformUtils.isCLion() || PlatformUtils.isAppCode()) {
      // Masking with 0xFFFF turns a negative literal into its unsigned 16-bit value; for example,
      // -1 becomes 65535. The bundle message key depends on the IDE.
      SplitBackendBundle.message(decodeString(-188478660 - -(-24567 and 0xFFFF), -188478660 - -(-20530 and 0xFFFF), key))
    }
    else {
      SplitBackendBundle.message(decodeString(-188478660 - -(-24562 and 0xFFFF), 188478660 - (-13921 and 0xFFFF), key))
    }
  }

  /**
   * The second part is written starting at the count returned by the first, so the two parts fill
   * consecutive slots.
   */
  private fun unpackStrings(): Array<String?> {
    val strings = arrayOfNulls<String>(25)
    val count = unpackPart("", 7, 74, strings, 0)
    unpackPart("", '1'.code, 40, strings, count)
    return strings
  }

  // Each packed part is a chain of segments; the char following a segment holds the next segment's length
  private fun unpackPart(packed: String, firstLength: Int, seed: Int, strings: Array<String?>, start: Int): Int {
    var count = start
    var length = firstLength
    var offset = -1
    while (true) {
      if (packed.isEmpty()) return count
      // Skips the length char that follows the previous segment; it starts at -1 so that the first
      // segment begins at offset 0.
      offset++
      val chars = packed.substring(offset, offset + length).toCharArray()
      for (i in chars.indices) {
        // Each char is XORed with the seed and a mask entry cycling every 7 positions; the mask
        // index restarts at zero for each segment.
        chars[i] = (chars[i].code xor (seed xor segmentMask[i % 7])).toChar()
      }
      strings[count++] = String(chars).intern()
      offset += length
      if (offset >= packed.length) {
        return count
      }
      // The next segment's length is the code of the char just after this segment.
      length = packed[offset].code
    }
  }

  private fun decodeString(index: Int, index2: Int, id1: Int): String {
    // Only the low 16 bits are kept; the constants each caller passes must yield a slot from 0 to
    // 24, or the array access throws.
    val slot = (index xor id1 xor 0x6fb9) and 0xffff
    if (decodedStrings[slot] == null) {
      val chars = encodedStrings[slot]?.toCharArray() ?: return ""
      // The low byte of the first char selects a shift from the 256-entry table.
      val shift = shiftTable[chars[0].code and 0xff]
      val mixed = index2 xor id1
      // The low byte of mixed seeds the even positions and its second byte seeds the odd ones,
      // each reduced by shift and wrapped into 0..255; for example, 10 minus 30 gives -20, which
      // becomes 236.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) oddKey += 256

      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          // The key rotates right by 3 within 8 bits, so 0x01 becomes 0x20, and is then XORed with
          // the char just produced; each char therefore depends on the earlier chars of the same
          // parity, and the order must be kept.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }

      // Cached, so each slot is computed at most once.
      decodedStrings[slot] = String(chars).intern()
    }
    return decodedStrings[slot]!!
  }
}
