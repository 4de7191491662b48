/*
 * Filters the mod commands an intention produces before handing them to the platform executor, so
 * that a Guest session either runs the whole command or gets a single error command instead.
 * Interactive and batch execution each have their own allow-list, and both lists treat a composite
 * command as allowed only when every nested command is. Whether the caller is a Guest comes from
 * the client session that owns the editor, or from the current client id when there is no editor.
 * A companion object turns packed character data into the message key and registry key the
 * instance fields use, and caches each result.
 */
package com.jetbrains.rdserver.ui.intentions

import com.intellij.codeWithMe.ClientId
import com.intellij.lang.impl.modcommand.ModCommandExecutorImpl
import com.intellij.modcommand.ActionContext
import com.intellij.modcommand.ModChooseAction
import com.intellij.modcommand.ModCommand
import com.intellij.modcommand.ModCommandExecutor
import com.intellij.modcommand.ModCompositeCommand
import com.intellij.modcommand.ModCopyToClipboard
import com.intellij.modcommand.ModCreateFile
import com.intellij.modcommand.ModDeleteFile
import com.intellij.modcommand.ModDisplayMessage
import com.intellij.modcommand.ModEditOptions
import com.intellij.modcommand.ModHighlight
import com.intellij.modcommand.ModMoveFile
import com.intellij.modcommand.ModNavigate
import com.intellij.modcommand.ModNothing
import com.intellij.modcommand.ModOpenUrl
import com.intellij.modcommand.ModShowConflicts
import com.intellij.modcommand.ModStartRename
import com.intellij.modcommand.ModStartTemplate
import com.intellij.modcommand.ModUpdateFileText
import com.intellij.modcommand.ModUpdateReferences
import com.intellij.modcommand.ModUpdateSystemOptions
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.editor.ClientEditorManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.registry.Registry
import com.jetbrains.rdserver.SplitBackendBundle

/**
 * Executes mod commands, replacing commands that a Guest is not allowed to run with an error command.
 */
class RemoteModCommandExecutor : ModCommandExecutorImpl() {
  /**
   * One error command is built when the executor is constructed and is used in place of every
   * rejected command.
   */
  private val commandIsNotAvailable: ModCommand =
    ModCommand.error(SplitBackendBundle.message(decodeString(2063630242, -2063599677, 102819453461159L.toInt())))

  /**
   * Because this is a getter, the registry is read on each access, so the current setting applies
   * to every check and is not fixed at construction.
   */
  private val canShowDialog: Boolean
    get() = Registry.`is`(decodeString(274104230, 274075479, 30197640979105L.toInt()))

  /**
   * A command that is not allowed is replaced as a whole. Part of a composite is never run on its
   * own, and the Guest sees only the error message.
   */
  override fun executeInteractively(context: ActionContext, command: ModCommand, editor: Editor?) {
    if (!isGuest(editor) || isAvailableForInteractive(command)) {
      super.executeInteractively(context, command, editor)
    }
    else {
      super.executeInteractively(context, commandIsNotAvailable, editor)
    }
  }

  /**
   * The when has no else branch, so it must cover every ModCommand subtype, and a new subtype will
   * not compile until it is placed in a branch. An empty composite is allowed because all() is
   * true on an empty list. A composite holding ModNavigate and ModUpdateSystemOptions is rejected.
   */
  private fun isAvailableForInteractive(command: ModCommand): Boolean {
    return when (command) {
      is ModCompositeCommand -> command.commands().all(::isAvailableForInteractive)

      is ModChooseAction,
      is ModCopyToClipboard,
      is ModOpenUrl,
      is ModCreateFile,
      is ModDeleteFile,
      is ModMoveFile,
      is ModDisplayMessage,
      is ModHighlight,
      is ModNavigate,
      is ModNothing,
      is ModStartRename,
      is ModStartTemplate,
      is ModUpdateFileText,
      is ModUpdateReferences,
        -> true

      is ModUpdateSystemOptions
        -> false

      is ModShowConflicts,
      is ModEditOptions
        -> canShowDialog
    }
  }

  /**
   * No editor is passed, so the Guest check always uses the current client id.
   */
  override fun executeInBatch(context: ActionContext, command: ModCommand): ModCommandExecutor.BatchExecutionResult {
    if (!isGuest() || isAvailableForBatch(command)) {
      return super.executeInBatch(context, command)
    }
    else {
      return super.executeInBatch(context, commandIsNotAvailable)
    }
  }

  /**
   * Unlike the interactive list, ModShowConflicts and ModEditOptions are always allowed here
   * whatever the registry says, so ModUpdateSystemOptions is the only leaf command rejected in
   * batch mode.
   */
  private fun isAvailableForBatch(command: ModCommand): Boolean {
    return when (command) {
      is ModCompositeCommand -> command.commands().all(::isAvailableForBatch)

      is ModUpdateSystemOptions
        -> false

      is ModShowConflicts,
      is ModChooseAction,
      is ModCopyToClipboard,
      is ModOpenUrl,
      is ModCreateFile,
      is ModDeleteFile,
      is ModMoveFile,
      is ModDisplayMessage,
      is ModHighlight,
      is ModNavigate,
      is ModNothing,
      is ModStartRename,
      is ModStartTemplate,
      is ModUpdateFileText,
      is ModEditOptions,
      is ModUpdateReferences
        -> true
    }
  }

  /**
   * Checks whether the editor's owner (or, without one, the current client) is a Guest session.
   */
  private fun isGuest(editor: Editor? = null): Boolean {
    val editorOwner = editor?.let { ClientEditorManager.getClientId(editor) }
    val effectiveOwner = editorOwner ?: ClientId.current
    // A client with no app session counts as a non-Guest, and its commands run without filtering.
    return ClientSessionsManager.getAppSession(effectiveOwner)?.isGuest ?: false
  }

  companion object {
    // Maps the first character of an encoded string to the base of its decoding key
    private val KEY_TABLE = intArrayOf(
      233, 101, 207, 33, 92, 135, 118, 4, 0, 57, 59, 165, 183, 166, 180, 109,
      194, 238, 156, 198, 26, 65, 197, 14, 223, 139, 70, 168, 40, 76, 153, 250,
      121, 80, 249, 182, 245, 138, 96, 187, 186, 254, 103, 247, 61, 51, 54, 157,
      210, 22, 212, 220, 123, 110, 32, 162, 240, 161, 199, 60, 44, 204, 3, 74,
      94, 170, 106, 149, 42, 95, 205, 136, 66, 47, 93, 195, 222, 241, 15, 137,
      64, 202, 43, 159, 239, 108, 2, 6, 52, 79, 175, 9, 85, 206, 185, 155,
      90, 181, 227, 10, 38, 253, 89, 41, 177, 134, 107, 219, 148, 82, 28, 98,
      111, 19, 230, 87, 229, 193, 208, 201, 119, 126, 18, 132, 255, 236, 192, 211,
      86, 141, 46, 179, 171, 31, 75, 140, 27, 35, 56, 151, 221, 114, 21, 122,
      231, 100, 190, 154, 72, 188, 125, 184, 225, 142, 88, 152, 213, 216, 237, 78,
      178, 147, 130, 143, 67, 71, 224, 246, 242, 215, 133, 17, 163, 68, 97, 167,
      169, 37, 129, 173, 189, 196, 244, 50, 84, 53, 172, 102, 63, 77, 55, 8,
      218, 69, 16, 120, 117, 5, 1, 251, 128, 124, 12, 99, 150, 217, 214, 252,
      45, 29, 81, 113, 11, 24, 91, 48, 83, 158, 234, 131, 115, 49, 145, 176,
      104, 232, 34, 112, 30, 160, 228, 200, 146, 13, 25, 226, 20, 235, 127, 243,
      39, 23, 203, 174, 36, 58, 62, 105, 248, 191, 209, 116, 164, 7, 144, 73
    )

    /**
     * These seven masks are applied in turn by character position modulo 7 when a segment is
     * unpacked.
     */
    private val SEGMENT_MASKS = intArrayOf(62, 123, 122, 48, 72, 60, 70)

    /**
     * Both arrays share one index, and a decoded slot is filled the first time its string is
     * requested.
     */
    private val encodedStrings: Array<String?>
    private val decodedStrings: Array<String?>

    init {
      val strings = arrayOfNulls<String>(11)
      // The second call starts at the count the first call returns, so both blobs fill consecutive
      // slots of the same 11-entry array.
      val count = unpackStrings("", 26, 124, strings, 0)
      unpackStrings("", 19, 127, strings, count)
      encodedStrings = strings
      decodedStrings = arrayOfNulls(11)
    }

    // Splits a blob of length-prefixed segments, unmasking each one into the target array
    private fun unpackStrings(blob: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
      var count = start
      var length = firstLength
      // Starting at -1 lets the increment at the top of the loop land on 0 for the first segment,
      // which has no length prefix. Each later increment steps over the length character that
      // comes before its segment.
      var position = -1
      while (true) {
        if (blob.isEmpty()) return count
        position++
        val chars = blob.substring(position, position + length).toCharArray()
        for (j in chars.indices) {
          chars[j] = (chars[j].code xor (key xor SEGMENT_MASKS[j % 7])).toChar()
        }
        target[count++] = String(chars).intern()
        position += length
        if (position >= blob.length) {
          return count
        }
        // The character right after a segment holds the length of the next segment, and the loop's
        // increment then skips past it.
        length = blob[position].code
      }
    }

    private fun decodeString(id: Int, keyBits: Int, salt: Int): String {
      // Only the low 16 bits of the mixed value become the slot index.
      val index = (id xor salt xor 0xffff9d05.toInt()) and 0xffff
      decodedStrings[index]?.let { return it }
      val chars = encodedStrings[index]?.toCharArray() ?: return ""
      // Only the low byte of the first encoded character picks the seed, so every lookup falls
      // inside the 256-entry table.
      val seed = KEY_TABLE[chars[0].code and 0xff]
      val mixed = keyBits xor salt
      // Low byte for even positions, second byte for odd ones, each minus the seed and wrapped
      // into 0..255. For example, a low byte of 10 with a seed of 40 gives -30, which becomes 226.
      var evenKey = (mixed and 0xff) - seed
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - seed
      if (oddKey < 0) {
        oddKey += 256
      }
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          // The key is rotated right by 3 within a byte and then mixed with the char just
          // produced, so each output depends on every earlier char of the same parity. A key of 1
          // rotates to 32.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
        }
        else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      // The result is interned and stored, so later calls for the same slot return it directly.
      val decoded = String(chars).intern()
      decodedStrings[index] = decoded
      return decoded
    }
  }
}
