/*
 * Mirrors one project's command and undo events into the patch engine of each remote client
 * session, so that each client can rebuild command boundaries and undo grouping. When a command
 * starts, each remote session gets an accumulating patch session and a start descriptor. Each
 * undoable action then adds an update listing the client file ids it touches. When the command
 * finishes, the engine gets an update with a translated group id and a finish item, and then the
 * session is closed. Every callback after the start reaches the engine only through its current
 * session, so the start, action and finish callbacks must arrive in that order. Label strings come
 * from a lazily decoded table in the companion object.
 */
package com.jetbrains.rdserver.undo

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.forEachSession
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.command.UndoConfirmationPolicy
import com.intellij.openapi.command.impl.UndoSpy
import com.intellij.openapi.command.impl.UndoableActionType
import com.intellij.openapi.command.undo.DocumentReference
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.command.undo.UndoableAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.actionSystem.DocCommandGroupId
import com.intellij.openapi.editor.actions.EditorActionUtil
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.util.application
import com.jetbrains.rd.ide.model.RdCmdGroupId
import com.jetbrains.rd.ide.model.RdCmdItem
import com.jetbrains.rd.ide.model.RdDelGroupId
import com.jetbrains.rd.ide.model.RdDocGroupId
import com.jetbrains.rd.ide.model.RdEdtGroupId
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.ide.model.RdIntGroupId
import com.jetbrains.rd.ide.model.RdPatchCmdDescriptorFinish
import com.jetbrains.rd.ide.model.RdPatchCmdDescriptorStart
import com.jetbrains.rd.ide.model.RdPatchCmdDescriptorUpdate
import com.jetbrains.rd.ide.model.RdPatchItem
import com.jetbrains.rd.ide.model.RdPatchUndoableActionUpdate
import com.jetbrains.rd.ide.model.RdStringGroupId
import com.jetbrains.rd.ide.model.RdTrnspGroupId
import com.jetbrains.rd.ide.model.RdUndoGroupId
import com.jetbrains.rd.ide.requests.RdPatchEngine
import com.jetbrains.rd.platform.getOrCreateRdProjectId
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.daemon.BackendMarkupSuppressors
import com.jetbrains.rdserver.editors.getTextControlId
import com.jetbrains.rdserver.requests.BackendPatchEngineHost
import com.jetbrains.rdserver.requests.getEngine
import com.jetbrains.rdserver.vfs.bind

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.jetbrains.annotations.ApiStatus

/**
 * Registered per project; events for any other project are dropped at the top of each callback.
 */
@ApiStatus.Experimental
class BackendUndoSpy(private val project: Project) : UndoSpy {
  override fun commandStarted(
    project: Project?,
    undoConfirmationPolicy: UndoConfirmationPolicy
  ) {
    if (this.project != project) return
    if (isUndoRedoBackendFirstInProgress()) return

    // A missing command name becomes an empty suffix, so both labels below still compose.
    val commandName = CommandProcessor.getInstance().getCurrentCommandName() ?: ""
    val fullCommandName = decrypt(543225990, 543196352, 70755834433790L.toInt()) + commandName
    withStartSession(fullCommandName) { session ->
      val projectId = project.getOrCreateRdProjectId()
      // Inside an undo-transparent action the start descriptor is tagged as transparent; otherwise
      // it carries no group and the group is only decided at finish.
      val groupId = if (CommandProcessor.getInstance().isUndoTransparentActionInProgress) RdTrnspGroupId() else null
      val cmdStart = RdPatchCmdDescriptorStart(
        decrypt(1259087437, 1259090359, 136392240549437L.toInt()) + commandName,
        groupId,
        projectId
      )
      session.pushChange(RdCmdItem(cmdStart))
    }
  }

  override fun undoableActionAdded(
    project: Project?,
    action: UndoableAction,
    type: UndoableActionType
  ) {
    if (this.project != project) return
    if (isUndoRedoBackendFirstInProgress()) return

    withSession {
      // Inside the lambda, `it` is the client session, so each document reference is resolved to
      // that client's file id; references with no id for this client are dropped.
      val affectedDocuments = action.affectedDocuments?.mapNotNull { docRef ->
        getFileId(it, docRef)
      }?.toList()

      // A non-null but empty list means the action touches documents that this client cannot see,
      // so nothing is sent. For example, an action on two documents, neither bound to this client,
      // maps to an empty list and is skipped. A null list is still sent.
      if (affectedDocuments != null && affectedDocuments.isEmpty()) return@withSession
      val actionUpdate = RdPatchUndoableActionUpdate(
        type.toString(),
        affectedDocuments,
        action.isGlobal,
        project.getOrCreateRdProjectId()
      )

      it.pushChange(RdCmdItem(actionUpdate))
    }
  }

  override fun commandFinished(
    project: Project?,
    commandName: String?,
    commandGroupId: Any?,
    isTransparent: Boolean
  ) {
    if (this.project != project) return
    if (isUndoRedoBackendFirstInProgress()) return

    // The closing label uses the processor's current name, while the descriptor below uses the
    // name passed to this callback.
    val currentCommandName = CommandProcessor.getInstance().getCurrentCommandName()

    withCloseSession(decrypt(283969974, 283967977, 7855779176905L.toInt()) + currentCommandName) { session ->
      val rdCmdDescriptor = RdPatchCmdDescriptorUpdate(
        decrypt(1550370204, 1550362501, 121085268372970L.toInt()) + commandName,
        session.getGroupId(commandGroupId, isTransparent),
        project.getOrCreateRdProjectId()
      )
      // Update must precede Finish, and both run in the block before withCloseSession closes the
      // engine session, so they land inside it.
      session.pushChange(RdCmdItem(rdCmdDescriptor))
      session.pushChange(RdCmdItem(RdPatchCmdDescriptorFinish(project.getOrCreateRdProjectId())))
    }
  }

  override fun undoRedoPerformed(project: Project?, editor: FileEditor?, isUndo: Boolean) {
    if (this.project != project) return
    if (!isBackendFirstUndoSupported()) return
    if (undoManager().isFrontendRequestProcessing) return

    // Only text editors have a text control id.
    val textContolId = if (editor is TextEditor) {
      editor.editor?.getTextControlId()
    } else null
    // A non-text editor, or one with no control id, aborts. A null editor goes on with a null id,
    // so the undo group is not tied to any control.
    if (editor != null && textContolId == null) return

    val projectId = project.getOrCreateRdProjectId()
    withStartSession(decrypt(1850692388, 1850700715, 77568960052056L.toInt())) { rdSession ->
      rdSession.pushChange(RdCmdItem(RdPatchCmdDescriptorStart("", RdUndoGroupId(textContolId, isUndo), projectId)))
      rdSession.pushChange(RdCmdItem(RdPatchCmdDescriptorFinish(projectId)))
    }
    // The empty block only closes the session opened just above. It finds that session because the
    // start coroutine runs undispatched up to its first suspension.
    withCloseSession(decrypt(1850692389, -1850700168, 77568960052056L.toInt())) {}
  }

  override fun commandMergerFlushed(project: Project?) {
  }

  private fun getFileId(session: ClientAppSession, docRef: DocumentReference): RdFileId? {
    return undoManager().getFileId(session, docRef)
  }

  /**
   * Order matters: transparency overrides any group object, and DocCommandGroupId is tested before
   * the broader Document case. The edit and delete groups match by identity. A String group such
   * as "x" becomes RdStringGroupId("x"). Unknown kinds map to null.
   */
  private fun ClientAppSession.getGroupId(commandGroupId: Any?, isTransparent: Boolean): RdCmdGroupId? {
    return when {
      isTransparent -> RdTrnspGroupId()
      commandGroupId === EditorActionUtil.EDIT_COMMAND_GROUP -> RdEdtGroupId()
      commandGroupId === EditorActionUtil.DELETE_COMMAND_GROUP -> RdDelGroupId()
      commandGroupId is DocCommandGroupId -> null
      commandGroupId is String -> RdStringGroupId(commandGroupId)
      commandGroupId is Int -> RdIntGroupId(commandGroupId)
      commandGroupId is Document -> getDocumentGroupId(this, commandGroupId)
      else -> null
    }
  }

  private fun getDocumentGroupId(session: ClientAppSession, document: Document): RdDocGroupId? {
    // A document with no backing file, or a file that bind cannot map for this session, yields no
    // group id.
    val file = FileDocumentManager.getInstance().getFile(document) ?: return null
    return bind(file, session)?.let { RdDocGroupId(it) }
  }

  private fun withStartSession(name: String, block: (ClientAppSession) -> Unit) {
    withSession(isStart = true) {
      // The operation label joins the given name and the client id, and it serves both the engine
      // session and the markup suppression.
      val operationDetails = decrypt(-2146285614, -2146295722, 45979773579174L.toInt()) + name +
                             decrypt(-2146285613, 2146297729, 45979773579174L.toInt()) + it.clientId
      // Because the start is undispatched, the session is opened and the block runs on the
      // caller's thread until the first suspension, before withStartSession returns.
      BackendPatchEngineHost.getInstance(it).scope.launch(Dispatchers.EDT + ClientId.coroutineContext(), start = CoroutineStart.UNDISPATCHED) {
        val tracker = it.getEngine().openAccumulatingSession(true, operationDetails, it)
        block(it)
        // The lifetime ends when this block returns, so global markup stays suppressed until the
        // accumulating session completes.
        Lifetime.using { lifetime ->
          BackendMarkupSuppressors.getInstance(it).getGlobalSuppressor().suppress(lifetime, operationDetails)
          tracker.session.awaitCompleted()
        }
      }
    }
  }

  private fun withCloseSession(name: String, block: (ClientAppSession) -> Unit) {
    // Runs only for clients whose engine already has a current session, so a finish without a
    // matching start is ignored.
    withSession {
      block(it)
      it
        .getEngine()
        .closeCurrentSession(decrypt(26477476, 26477774, 104865948003278L.toInt()) + name +
                             decrypt(26477477, -26499757, 104865948003278L.toInt()) + it.clientId)
    }
  }

  /**
   * Start callbacks reach every remote session. The other callbacks skip sessions whose
   * RdPatchEngine has no current session.
   */
  private fun withSession(isStart: Boolean = false, block: (ClientAppSession) -> Unit) {
    application.forEachSession(ClientKind.REMOTE) {
      if (isStart) {
        block(it)
      } else {
        if ((it.getEngine() as RdPatchEngine).currentSession != null) {
          block(it)
        }
      }
    }
  }

  /**
   * Appends to whatever change scope the engine currently has open for this client.
   */
  private fun ClientAppSession.pushChange(step: RdPatchItem) {
    this.getEngine()
      .currentChangeScope
      .pushChange(step)
  }

  private fun isBackendFirstUndoSupported() = false
  /**
   * The cast fails if the project's undo manager is not a BackendUndoManager.
   */
  private fun undoManager() = UndoManager.getInstance(project) as BackendUndoManager

  /**
   * Reports true only when backend-first undo is supported and an undo or redo is running.
   */
  private fun isUndoRedoBackendFirstInProgress(): Boolean {
    if (!isBackendFirstUndoSupported()) return false
    if (undoManager().isUndoInProgress) return true
    if (undoManager().isRedoInProgress) return true
    return false
  }

  companion object {
    // Per-position masks used while unpacking the packed string table
    private val CHUNK_MASKS = intArrayOf(47, 13, 46, 57, 54, 71, 73)

    // Maps the first char of a packed string to the offset of its start keys
    private val KEY_TABLE = intArrayOf(
      250, 73, 121, 54, 195, 114, 34, 186, 200, 146, 127, 217, 12, 7, 187, 46,
      225, 157, 35, 219, 158, 174, 103, 149, 109, 246, 244, 245, 136, 151, 118, 76,
      94, 57, 42, 211, 15, 120, 175, 47, 5, 49, 150, 249, 155, 83, 233, 199,
      192, 33, 71, 128, 77, 70, 95, 79, 198, 67, 18, 122, 107, 20, 63, 64,
      97, 39, 140, 241, 91, 212, 215, 142, 44, 252, 202, 226, 8, 84, 191, 124,
      66, 4, 16, 59, 171, 214, 137, 78, 106, 68, 147, 22, 82, 130, 65, 167,
      183, 176, 133, 134, 237, 85, 228, 45, 205, 2, 243, 58, 184, 28, 30, 221,
      6, 14, 100, 196, 213, 177, 119, 13, 125, 108, 90, 80, 197, 36, 23, 74,
      129, 40, 26, 9, 53, 180, 156, 0, 11, 238, 194, 92, 110, 3, 229, 17,
      51, 188, 227, 104, 204, 154, 152, 139, 62, 145, 89, 105, 113, 169, 170, 159,
      72, 153, 24, 173, 253, 69, 52, 216, 206, 166, 251, 87, 31, 230, 242, 38,
      236, 138, 144, 111, 178, 131, 132, 101, 189, 55, 163, 41, 255, 254, 1, 25,
      234, 86, 185, 193, 181, 10, 93, 172, 235, 248, 223, 179, 60, 43, 232, 222,
      247, 208, 201, 165, 207, 141, 21, 135, 220, 117, 56, 160, 161, 210, 123, 209,
      112, 182, 190, 218, 37, 98, 102, 27, 61, 231, 240, 88, 99, 116, 81, 29,
      75, 115, 32, 168, 48, 126, 19, 148, 143, 164, 224, 50, 96, 239, 203, 162
    )

    /**
     * Declared before the caches and the prefix field, so that both tables exist before decrypt is
     * first called during companion initialisation.
     */
    private val encodedStrings: Array<String?> = unpackStrings()
    private val decodedStrings = arrayOfNulls<String>(20)

    /**
     * Must stay below encodedStrings and decodedStrings. If it moved above them, decrypt would run
     * while they are still uninitialised.
     */
    private val BACKEND_COMMAND_PREFIX: String = decrypt(-1788272255, -1788270110, 9966830832104L.toInt())

    // The table is stored as two blobs, each a run of chunks where every chunk after the first is prefixed by its length
    private fun unpackStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(20)
      // The second blob continues filling the array from the count returned by the first, so the
      // entries keep a single index space.
      val count = unpackBlob("", 7, 104, strings, 0)
      unpackBlob("", 'P'.code, 41, strings, count)
      return strings
    }

    private fun unpackBlob(blob: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
      var count = start
      var length = firstLength
      var pos = 0
      while (true) {
        if (blob.isEmpty()) return count
        // Each chunk is XORed with the blob key mixed with a mask that cycles every 7 characters
        // and restarts at each chunk.
        val chars = blob.substring(pos, pos + length).toCharArray()
        for (j in chars.indices) {
          chars[j] = (chars[j].code xor (key xor CHUNK_MASKS[j % 7])).toChar()
        }
        target[count++] = String(chars).intern()
        pos += length
        if (pos >= blob.length) return count
        // The character after a chunk gives the next chunk's length as its code; pos then skips
        // over it.
        length = blob[pos].code
        pos++
      }
    }

    // Decodes a table entry once and caches it; even and odd chars use separate rolling keys
    private fun decrypt(index: Int, key: Int, seed: Int): String {
      // The slot is the low 16 bits of index, seed and a fixed constant XORed together. The same
      // slot indexes both the encoded table and the cache.
      val slot = (index xor seed xor 0x687a) and 0xffff
      // A slot that has already been decoded returns the cached, interned result without touching
      // the keys.
      decodedStrings[slot]?.let { return it }
      val chars = encodedStrings[slot]?.toCharArray() ?: return ""
      // The low byte of the first encoded character selects a shift from KEY_TABLE, which is
      // subtracted from both starting keys.
      val shift = KEY_TABLE[chars[0].code and 0xff]
      val mixed = key xor seed
      var evenKey = (mixed and 0xff) - shift
      // This wraps the key into 0..255. For example, a low byte of 10 minus a shift of 20 gives
      // -10, which becomes 246.
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) oddKey += 256
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          // Rotates the key right by 3 within a byte, then mixes in the decoded character, so each
          // key depends on the earlier output of its parity. For example, key 1 rotates to 32, and
          // XOR with 'A' (65) gives 97.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
        } else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      val result = String(chars).intern()
      // The decoded string is stored so that later calls with the same slot reuse it.
      decodedStrings[slot] = result
      return result
    }
  }
}
