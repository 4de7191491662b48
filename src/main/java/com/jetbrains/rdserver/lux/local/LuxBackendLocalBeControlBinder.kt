/*
 * Decides which Swing components in a window are handed to the backend as local controls, and
 * binds them. accept is the filter: components marked well controllizable, consoles and JCEF
 * panels are accepted, and editors are accepted only after several placement checks. bind converts
 * an accepted component to its model under the LUX conversion context, turns off its local
 * painting for the same lifetime and reports the host component. The companion's string table is
 * decoded on demand and only feeds log messages.
 */
package com.jetbrains.rdserver.lux.local

import com.intellij.execution.console.LanguageConsoleImpl
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.ui.RemoteTransferUIManager
import com.intellij.ui.jcef.JBCefBrowser
import com.jetbrains.rd.ide.model.LxLocalBeControl
import com.jetbrains.rd.platform.util.TreeTraverse
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import com.jetbrains.rdserver.options.BackendRemoteSettingsHost
import com.jetbrains.rdserver.ui.converters.BeConversionContext
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel

import java.awt.Component
import java.awt.Dialog
import java.awt.Window

import javax.swing.JComponent
import javax.swing.JScrollPane
import javax.swing.RootPaneContainer

internal class LuxBackendLocalBeControlBinder : LuxBackendLocalBinder {
  companion object {
    // Per-character XOR keys applied when unpacking the encoded string table
    private val ENTRY_KEYS = intArrayOf(14, 75, 114, 52, 104, 22, 95)

    // Maps the first character of an encoded entry to the offset subtracted from its keys
    private val CHAR_SUBSTITUTION = intArrayOf(
      202, 46, 38, 43, 195, 125, 197, 130, 21, 198,
      35, 216, 124, 73, 215, 236, 169, 62, 223, 149,
      152, 13, 184, 33, 37, 239, 174, 3, 44, 170,
      244, 201, 131, 233, 167, 151, 219, 252, 63, 173,
      245, 153, 163, 194, 168, 143, 12, 218, 42, 248,
      207, 80, 140, 217, 10, 25, 8, 36, 156, 231,
      117, 51, 6, 141, 224, 17, 93, 145, 109, 64,
      91, 76, 75, 225, 171, 77, 234, 98, 15, 4,
      74, 189, 226, 120, 87, 115, 183, 57, 147, 253,
      59, 112, 212, 50, 157, 68, 118, 85, 214, 2,
      40, 164, 90, 113, 92, 211, 175, 200, 230, 187,
      179, 99, 246, 23, 61, 84, 146, 89, 196, 220,
      139, 205, 204, 53, 27, 101, 159, 55, 176, 22,
      52, 142, 29, 82, 190, 126, 121, 255, 132, 58,
      47, 162, 110, 138, 1, 20, 134, 254, 247, 123,
      148, 78, 66, 127, 41, 71, 30, 95, 5, 182,
      199, 106, 79, 108, 104, 81, 48, 83, 180, 14,
      70, 67, 191, 177, 232, 243, 192, 181, 69, 188,
      28, 193, 129, 60, 137, 165, 97, 103, 31, 150,
      210, 45, 16, 0, 235, 172, 161, 228, 242, 32,
      160, 213, 166, 86, 11, 26, 229, 144, 221, 24,
      135, 88, 18, 208, 94, 209, 54, 158, 238, 111,
      116, 114, 100, 7, 178, 222, 49, 154, 240, 249,
      128, 155, 237, 39, 185, 65, 206, 102, 34, 72,
      227, 96, 186, 251, 250, 136, 9, 241, 56, 119,
      203, 133, 107, 122, 105, 19
    )

    /**
     * Fifteen slots filled by two unpackStrings calls, where the second call starts at the count
     * returned by the first so its entries follow on without overwriting.
     */
    private val encryptedStrings: Array<String?> = arrayOfNulls<String>(15).also {
      val count = unpackStrings("", 14, 24, it, 0)
      unpackStrings("", 2, 85, it, count)
    }

    /**
     * Parallel cache to encryptedStrings, filled slot by slot by decryptString on first use.
     */
    private val decryptedStrings = arrayOfNulls<String>(15)

    private val logger = Logger.getInstance(LuxBackendLocalBeControlBinder::class.java)

    // Splits a block of length-prefixed entries and XOR-decodes each entry into the target array
    private fun unpackStrings(packed: String, firstLength: Int, xorKey: Int, target: Array<String?>, start: Int): Int {
      // Returned as the next free slot, so a caller can chain blocks.
      var count = start
      var length = firstLength
      var offset = 0
      while (true) {
        if (packed.isEmpty()) return count
        // Only the first entry's length comes from firstLength; every later length is read from
        // the single char just before that entry.
        val chars = packed.substring(offset, offset + length).toCharArray()
        var index = 0
        do {
          // The key cycles every seven positions: index 9 uses ENTRY_KEYS[2], the same as index 2,
          // each combined with the block's xorKey.
          chars[index] = (chars[index].code xor (xorKey xor ENTRY_KEYS[index % 7])).toChar()
          index++
        } while (index < chars.size)
        target[count++] = String(chars).intern()
        offset += length
        if (offset >= packed.length) {
          return count
        }
        length = packed[offset].code
        offset++
      }
    }

    // Decodes an entry of the string table once and caches the result
    private fun decryptString(id: Int, seed: Int, key: Int): String {
      // The result must land in 0..14 or the array reads throw; the slot depends only on id and
      // key, not on seed.
      val index = (id xor key xor 0x1dfb) and 0xffff
      if (decryptedStrings[index] == null) {
        // A missing entry yields an empty string and caches nothing, so the next call tries again.
        val chars = encryptedStrings[index]?.toCharArray() ?: return ""
        // The low byte of the first encoded char picks the shift from CHAR_SUBSTITUTION.
        val shift = CHAR_SUBSTITUTION[chars[0].code and 0xff]
        val mixed = seed xor key
        // Wraps into 0..255, for example a low byte of 10 with a shift of 20 gives -10, then 246.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        // The odd-position key is derived the same way, but from the second byte of seed xor key.
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions use separate running keys, so each decoded char depends on the
        // earlier chars of the same parity.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // This is an 8-bit rotate right by 3 mixed with the decoded char: a key of 1 rotates
            // to 32 before the xor.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }
  }

  /**
   * Consoles are accepted unless RemoteTransferUIManager forbids controlization for this
   * component.
   */
  private fun shouldAcceptComponent(component: JComponent): Boolean {
    return !RemoteTransferUIManager.isBeControlizationForbiddenInLux(component)
  }

  /**
   * Any single failing check rejects the editor. The checks cover a forbid flag, diff editors, the
   * settings host window, a modal window chain and a scroll pane ancestor.
   */
  private fun shouldAcceptEditor(component: EditorComponentImpl, adapter: LuxComponentAdapter): Boolean {
    val editor = component.editor

    if (RemoteTransferUIManager.isBeControlizationForbiddenInLux(editor)) {
      return false
    }

    if (editor.editorKind == EditorKind.DIFF) {
      return false
    }

    // editors inside the settings host window are not accepted
    if ((adapter.window as? RootPaneContainer)?.rootPane?.getClientProperty(BackendRemoteSettingsHost.SETTINGS_HOST_WINDOW_KEY) == true) {
      return false
    }

    // The settings-host check above compares with true, so a window whose root pane lacks that
    // property passes it.
    if (adapter.window.isWindowOrItsAncestorModal()) {
      return false
    }

    if (component.editor.component.isInsideScrollPane()) {
      return false
    }

    return true
  }

  /**
   * The first matching rule wins, and every accepted case returns ACCEPT_SKIP_SUBTREE.
   */
  override fun accept(component: JComponent, adapter: LuxComponentAdapter): LuxBackendLocalBinder.AcceptBehavior {
    if (RemoteTransferUIManager.isWellBeControlizable(component)) {
      return LuxBackendLocalBinder.AcceptBehavior.ACCEPT_SKIP_SUBTREE
    }

    if (component is ConsoleViewImpl && shouldAcceptComponent(component)) {
      return LuxBackendLocalBinder.AcceptBehavior.ACCEPT_SKIP_SUBTREE
    }

    if (component is EditorComponentImpl && shouldAcceptEditor(component, adapter)) {
      return LuxBackendLocalBinder.AcceptBehavior.ACCEPT_SKIP_SUBTREE
    }

    // JCEF panels are accepted with no forbid check at all.
    if (component is JBCefBrowser.MyPanel) {
      return LuxBackendLocalBinder.AcceptBehavior.ACCEPT_SKIP_SUBTREE
    }

    return LuxBackendLocalBinder.AcceptBehavior.DO_NOT_ACCEPT
  }

  override fun bind(lifetime: Lifetime, component: JComponent, adapter: LuxComponentAdapter): LuxBackendLocalBinder.BindingInfo? {
    val session = adapter.session
    // Without a session nothing is converted or suppressed. The error log appends the adapter, and
    // the caller receives null.
    if (session == null) {
      logger.error(decryptString(-613145460 - 22136, -613145460 - 17162, 56521156449256L.toInt()) + adapter)
      return null
    }

    // The model is built under the given lifetime, so its tracking ends with it.
    val beControl = component.toBeModel(TrackOptions(session, conversionContext = BeConversionContext.LUX), lifetime)

    // Painting is tied to the same lifetime, so it resumes when the binding ends.
    suppressPainting(component, lifetime)

    val hostComponent = getHostComponent(component)

    return LuxBackendLocalBinder.BindingInfo(LxLocalBeControl(beControl), hostComponent)
  }

  private fun suppressPainting(component: JComponent, lifetime: Lifetime) {
    // Branches are tested top to bottom. The LanguageConsoleImpl branch silences both its output
    // editor and its input editor.
    when (component) {
      is EditorComponentImpl -> {
        component.editor.suppressEditorPainting(lifetime)
      }

      is LanguageConsoleImpl -> {
        (component.editor as EditorImpl).suppressEditorPainting(lifetime)
        (component.consoleEditor as EditorImpl).suppressEditorPainting(lifetime)
      }

      is ConsoleViewImpl -> {
        (component.editor as EditorImpl).suppressEditorPainting(lifetime)
      }

      is JBCefBrowser.MyPanel -> {}

      else -> {
        // For any other component nothing is suppressed; it only warns when the component is not
        // marked as quickly painted.
        if (!RemoteTransferUIManager.isPaintedQuickly(component)) {
          logger.warn(decryptString(2019133350 - 30440, 2019133350 - 5925, 15747369209166L.toInt()) + component)
        }
      }
    }
  }

  private fun EditorImpl.suppressEditorPainting(lifetime: Lifetime) {
    // Painting is switched off only if the lifetime is still alive, and the paired closing action
    // switches it back on when the lifetime terminates.
    lifetime.bracketIfAlive({
                              suppressPainting(true)
                            }) {
      suppressPainting(false)
    }
  }

  private fun getHostComponent(component: JComponent): JComponent {
    return when (component) {
      is EditorComponentImpl -> {
        // For editors the scroll pane, not the editor component, is reported as the host.
        component.editor.scrollPane
      }
      else -> component
    }
  }

  private fun Component.isInsideScrollPane(): Boolean {
    // The check walks the parent chain towards the root and succeeds if any JScrollPane appears on
    // it.
    return TreeTraverse.pathToRoot(this) { it.parent }.any { it is JScrollPane }
  }

  private fun Window.isWindowOrItsAncestorModal(): Boolean {
    if (this is Dialog && isModal) {
      return true
    }
    // The check recurses through owners, so a non-modal dialog owned by a modal dialog counts as
    // modal; a null owner ends the walk with false.
    return owner?.isWindowOrItsAncestorModal() ?: false
  }
}
