/*
 * Keeps, for each client app session, the editors and documents bound to text-control ids,
 * together with their patch-engine synchronizers, and builds one patch holding the starting state
 * of a list of editors. bindEditor shares one document synchronizer per file id and creates a new
 * editor synchronizer under a fresh numeric id. getEditorStates reads both maps inside an
 * accumulating patch session and pushes each document's initial text and its editor's caret. It
 * closes any sessions left open, returns the patch, and queues markup recovery on the UI thread.
 * Log and assertion messages are looked up by index through decodeString.
 */
package com.jetbrains.rdserver.editors

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.currentSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.util.application
import com.jetbrains.rd.ide.document.PatchEngineDocumentSynchronizer
import com.jetbrains.rd.ide.model.RdCaretItem
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.requests.PatchEngine
import com.jetbrains.rdserver.daemon.BackendMarkupHost
import com.jetbrains.rdserver.document.toSynchronizerOrNull
import com.jetbrains.rdserver.requests.engine
import com.jetbrains.rdserver.vfs.bind
import java.lang.invoke.MethodHandles
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Masks used by position, cycling every seven characters, so the character at index 8 of a chunk
 * uses segmentMasks[1].
 */
private val segmentMasks = intArrayOf(119, 77, 74, 30, 62, 48, 25)

// String table: two packed segments of length-prefixed chunks, each chunk masked per position
private val encryptedStrings: Array<String?> = arrayOfNulls<String>(17).also { table ->
    val count = unpackSegment("", 27, 32, table, 0)
    unpackSegment("", 13, 93, table, count)
}
/**
 * Holds the same 17 slots as encryptedStrings and is filled lazily by decodeString.
 */
private val decodedStrings: Array<String?> = arrayOfNulls<String>(17)

internal val LOG: Logger = logger<BackendEditorHost>()

/**
 * Reads chunks from packed one after another, starting at offset 0 with firstLength characters.
 * Each later chunk's length is the char code just before it, so a length can be at most 65535.
 * Results are stored interned from into[start] on, and the returned index lets a second call carry
 * on where the first stopped.
 */
private fun unpackSegment(packed: String, firstLength: Int, key: Int, into: Array<String?>, start: Int): Int {
    var count = start
    var pos = 0
    var length = firstLength
    while (true) {
        if (packed.isEmpty()) return count
        val cs = packed.substring(pos, pos + length).toCharArray()
        var j = 0
        do {
            // Each character is XORed with the segment key combined with the mask for its
            // position.
            cs[j] = (cs[j].code xor (key xor segmentMasks[j % 7])).toChar()
            j++
        } while (j < cs.size)
        into[count++] = String(cs).intern()
        pos += length
        if (pos >= packed.length) return count
        length = packed[pos].code
        pos++
    }
}

// Decodes an entry of the string table on first use and caches it
private fun decodeString(i: Int, i1: Int, i2: Int): String {
    // Kotlin infix xor and and share one precedence and group left to right, so this is ((i xor
    // i2) xor -28937) and 0xFFFF, and the result must fall in 0..16.
    val i3 = i xor i2 xor -28937 and 0xFFFF
    decodedStrings[i3]?.let { return it }
    // An unfilled slot returns an empty string and is not cached.
    val cs = encryptedStrings[i3]?.toCharArray() ?: return ""
    // The low byte of the first character picks the offset, and codes past the end of decodeTable
    // fall back to 219.
    val i5 = decodeTable.getOrElse(cs[0].code and 0xFF) { 219 }
    // Both operands lie in 0..255, so one addition of 256 brings the difference back into range;
    // for example, a low byte of 10 minus 20 gives -10, which becomes 246.
    var i7 = (i1 xor i2 and 0xFF) - i5
    if (i7 < 0) {
        i7 += 256
    }
    // The second key starts from bits 8 to 15 of i1 xor i2.
    var i8 = ((i1 xor i2 and 0xFFFF) ushr 8) - i5
    if (i8 < 0) {
        i8 += 256
    }
    // Even positions use i7 and odd positions use i8. After each character its key is rotated left
    // by five bits within a byte and XORed with the character just produced, so every output
    // depends on the earlier ones of the same parity.
    for (i9 in cs.indices) {
        if (i9 % 2 == 0) {
            cs[i9] = (cs[i9].code xor i7).toChar()
            i7 = i7 shl 5 or (i7 ushr 3) xor cs[i9].code and 0xFF
        } else {
            cs[i9] = (cs[i9].code xor i8).toChar()
            i8 = i8 shl 5 or (i8 ushr 3) xor cs[i9].code and 0xFF
        }
    }
    decodedStrings[i3] = String(cs).intern()
    return decodedStrings[i3]!!
}

/**
 * Expects a non-empty ids list, which is checked only when assertions are on. The returned patch
 * is complete when this returns, but markup recovery runs later.
 */
internal suspend fun ClientAppSession.getEditorStates(ids: List<TextControlId>): RdPatch {
    val dKey = 110678163797323L
    assert(ids.isNotEmpty()) { decodeString(-1151550532, -1151541800, dKey.toInt()) }
    LOG.warn(decodeString(-1151550531, -1151544211, dKey.toInt()) + clientId + decodeString(-1151550530, -1151553256, dKey.toInt()) + ids)
    val patch = try {
        val editorHost = BackendEditorHost.getInstance(this)
        val patchEngine = engine
        val sessionName = decodeString(-1151550529, -1151533948, dKey.toInt())
        patchEngine.softAssertThereIsNoActivePatch(decodeString(-1151550536, 1151538284, dKey.toInt()))
        // Cleanup below closes sessions only if none was active before this call, so an outer
        // caller's session is never closed here.
        val hadActivePatch = patchEngine.hasActivePatch
        val builtPatch = try {
            patchEngine.openAccumulatingSession(false, sessionName).use { token ->
                val sessionLogger = Logger.getInstance(MethodHandles.lookup().lookupClass())
                // A failure for one id ends the loop and is logged, and the patch is still built
                // from the changes pushed so far.
                runCatching {
                    with(token.session.changeScope) {
                        ids.forEach { editorId ->
                            editorId.documentId.toSynchronizerOrNull(this@getEditorStates)?.let { sync ->
                                sync.sendInitialTextChange()
                                // The caret goes to the engine's current change scope, so it has
                                // to be pushed while this session is open. Ids without a document
                                // synchronizer get no caret.
                                editorHost.tryGetSynchronizer(editorId)?.sendInitialCaretState()
                            }
                        }
                    }
                }.getOrLogException(sessionLogger)
                // The patch is built inside use, before the token is closed.
                token.session.buildPatchAndClear()
            }
        }
        catch (t: Throwable) {
            // Close sessions that were left open by the failed accumulating session
            if (!hadActivePatch && patchEngine.hasActivePatch) {
                logger<PatchEngine>().error(decodeString(-1151550539, -1151537832, dKey.toInt()))
                // Closes sessions one at a time until the engine reports none active.
                while (patchEngine.hasActivePatch) {
                    patchEngine.closeCurrentSession(decodeString(-1151550538, -1151539635, dKey.toInt()) + sessionName)
                }
            }
            throw t
        }
        // Close sessions that are still open after the patch has been built
        if (!hadActivePatch && patchEngine.hasActivePatch) {
            logger<PatchEngine>().error(decodeString(-1151550533, -1151540449, dKey.toInt()))
            while (patchEngine.hasActivePatch) {
                patchEngine.closeCurrentSession(decodeString(-1151550540, -1151537414, dKey.toInt()) + sessionName)
            }
        }
        // Runs later on the UI thread, so the patch is returned before markup is recovered, and a
        // session disposed in between is skipped.
        application.invokeLater {
            if (isDisposed) return@invokeLater
            // Sets collapse duplicates, so several editors on one document recover that document
            // only once.
            val docs = hashSetOf<Document>()
            val editors = hashSetOf<Editor>()
            // Synchronizers are looked up again at run time, so ids unbound in the meantime are
            // skipped.
            ids.forEach { editorId ->
                editorId.documentId.toSynchronizerOrNull(this)?.let { sync ->
                    docs.add(sync.document)
                    editorHost.tryGetSynchronizer(editorId)?.let { editorSync ->
                        editors.add(editorSync.editor)
                    }
                }
            }
            val markupHost = BackendMarkupHost.getInstance(this)
            docs.forEach { doc ->
                projectSessions.forEach { projectSession ->
                    markupHost.getContributor(doc, projectSession.project)?.recoverMarkupState()
                }
            }
            editors.forEach { editor ->
                markupHost.getContributor(editor)?.recoverMarkupState()
            }
        }
        builtPatch
    }
    catch (t: Throwable) {
        // Logs and rethrows, so the caller still sees the failure.
        LOG.warn(decodeString(-1151550544, 1151543806, dKey.toInt()))
        throw t
    }
    LOG.warn(decodeString(-1151550537, 1151557994, dKey.toInt()))
    return patch
}

private val decodeTable = intArrayOf(
    124, 118, 12, 164, 64, 192, 167, 32, 84, 75,
    136, 169, 79, 126, 125, 31, 107, 58, 225, 177,
    66, 142, 77, 4, 70, 85, 155, 24, 187, 49,
    239, 139, 9, 223, 137, 160, 157, 123, 188, 183,
    178, 92, 120, 41, 42, 110, 242, 117, 211, 121,
    209, 179, 227, 236, 174, 17, 163, 197, 122, 198,
    106, 59, 208, 83, 86, 101, 249, 88, 33, 34,
    170, 47, 196, 212, 87, 149, 251, 172, 217, 52,
    252, 78, 215, 13, 185, 108, 147, 76, 82, 205,
    21, 207, 250, 191, 65, 62, 29, 168, 218, 57,
    7, 154, 181, 40, 128, 255, 228, 53, 102, 158,
    230, 213, 186, 222, 54, 63, 23, 48, 180, 99,
    116, 144, 132, 224, 35, 171, 199, 26, 253, 14,
    216, 37, 184, 214, 240, 91, 96, 146, 5, 173,
    95, 51, 204, 176, 221, 3, 103, 0, 248, 93,
    112, 81, 1, 56, 201, 74, 206, 28, 145, 18,
    11, 30, 166, 15, 244, 73, 189, 200, 89, 134,
    60, 119, 130, 97, 141, 104, 190, 245, 44, 165,
    220, 61, 246, 10, 131, 8, 153, 243, 135, 193,
    203, 138, 55, 161, 25, 111, 2, 150, 46, 45,
    68, 182, 127, 235, 16, 195, 109, 143, 156, 72,
    231, 6, 39, 94, 237, 19, 27, 105, 151, 241,
    90, 67, 22, 175, 229, 69, 80, 36, 140, 194,
    233, 238, 20, 129, 133, 113, 247, 152, 254, 162,
    202, 50, 232, 71, 226, 115, 234, 159, 38, 210,
    98, 148, 43, 114, 100)

/**
 * Per-session service whose maps are concurrent, because binding and lookups can run from
 * different threads.
 */
class BackendEditorHost(private val session: ClientAppSession) {
    private val editors = ConcurrentHashMap<TextControlId, BackendEditorSynchronizer>()
    private val documents = ConcurrentHashMap<RdFileId, PatchEngineDocumentSynchronizer>()
    // The first bound editor gets 1, and ids stay unique across all documents of the host.
    private val lastEditorId = AtomicInteger()

    // Returns null when the editor's document has no file or the file cannot be bound to the
    // session.
    fun bindEditor(editor: Editor, project: Project): TextControlId? {
        val file = FileDocumentManager.getInstance().getFile(editor.document) ?: return null
        val documentId = bind(file, session) ?: return null
        // One synchronizer per file id, so a second editor on the same file reuses the first one's
        // synchronizer.
        documents.computeIfAbsent(documentId) { PatchEngineDocumentSynchronizer(it, editor.document, session.engine) }
        val id = TextControlId(documentId, lastEditorId.incrementAndGet())
        // Each call adds a new id, even for an editor that is already bound.
        editors[id] = BackendEditorSynchronizer(id, editor, session.engine)
        BackendMarkupHost.getInstance(session).addContributors(editor, project)
        return id
    }

    fun tryGetSynchronizer(id: TextControlId): BackendEditorSynchronizer? = editors[id]

    fun tryGetDocumentSynchronizer(id: RdFileId): PatchEngineDocumentSynchronizer? = documents[id]

    companion object {
        fun getInstance(session: ClientAppSession): BackendEditorHost = session.getService(BackendEditorHost::class.java)

        /**
         * Scans all bound editors in the map's unspecified order, so an editor bound twice may
         * yield either id.
         */
        fun textControlIdForSession(editor: Editor, session: ClientAppSession): TextControlId? =
            getInstance(session).editors.entries.firstOrNull { it.value.editor == editor }?.key
    }
}

class BackendEditorSynchronizer(private val id: TextControlId, val editor: Editor, private val engine: PatchEngine) {
    fun sendInitialCaretState() {
        // Sends only the primary caret's offset.
        engine.currentChangeScope.pushChange(RdCaretItem(id, editor.caretModel.offset))
    }
}

/**
 * Looks the id up in the application's current client session.
 */
fun Editor.getTextControlId(): TextControlId? = BackendEditorHost.textControlIdForSession(this, application.currentSession)
