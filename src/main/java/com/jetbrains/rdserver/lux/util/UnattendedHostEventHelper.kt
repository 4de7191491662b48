/*
 * Turns remote Lx input events (key, mouse, input method and window) into AWT events aimed at a
 * given window, applies focus, mouse-tracking and selection side effects, and then dispatches them
 * through the IDE event queue. convertAndDispatchLxEvent is the entry point. It calls
 * convertLxEvent, which picks the fromLx conversion by event type and, for window events, resolves
 * the referenced window. Log, error and registry text comes from decryptString. It decodes entries
 * of a table filled once in init and caches each result in a parallel array that uses the same
 * slot index.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package com.jetbrains.rdserver.lux.util

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.IdeEventQueue
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.wm.IdeFocusManager
import com.intellij.openapi.wm.impl.FocusManagerImpl
import com.intellij.platform.impl.toolkit.IdeMouseInfoPeer
import com.intellij.platform.impl.toolkit.IdeToolkit
import com.intellij.util.application
import com.jetbrains.rd.ide.model.LxEvent
import com.jetbrains.rd.ide.model.LxIdeFrameRef
import com.jetbrains.rd.ide.model.LxInputMethodEvent
import com.jetbrains.rd.ide.model.LxKeyEvent
import com.jetbrains.rd.ide.model.LxLuxWindowRef
import com.jetbrains.rd.ide.model.LxMouseEventBase
import com.jetbrains.rd.ide.model.LxNonLuxWindowRef
import com.jetbrains.rd.ide.model.LxPopupWindowRef
import com.jetbrains.rd.ide.model.LxWindowEvent
import com.jetbrains.rd.platform.codeWithMe.lux.util.fromLx
import com.jetbrains.rdserver.lux.awt.peer.LuxWindowPeer
import com.jetbrains.rdserver.lux.services.LuxHostService
import com.jetbrains.rdserver.ui.popup.BackendBeAbstractPopup
import com.jetbrains.rdserver.unattendedHost.getControllerSessionOrNull
import java.awt.AWTEvent
import java.awt.Window
import java.awt.event.MouseEvent
import java.awt.event.WindowEvent
import javax.swing.text.JTextComponent
import sun.awt.AWTAccessor

object UnattendedHostEventHelper {
    /**
     * Filled by init. Read by decryptString through the slot it computes, so its size must cover
     * every slot callers produce.
     */
    private val encryptedStrings: Array<String?>
    /**
     * Cache of decoded entries, the same size as encryptedStrings; a slot is set on the first call
     * for it and reused after.
     */
    private val decryptedStrings: Array<String?>

    // Per-lead-character offsets for decryptString
    private val stringKeyTable = intArrayOf(
        139, 6, 46, 36, 204, 128, 62, 141, 158, 74,
        98, 179, 129, 254, 76, 30, 193, 75, 211, 155,
        249, 65, 240, 67, 97, 96, 118, 105, 196, 143,
        16, 134, 197, 49, 142, 187, 71, 131, 10, 200,
        230, 208, 110, 229, 206, 245, 126, 136, 195, 133,
        140, 52, 99, 216, 119, 18, 122, 60, 64, 188,
        156, 19, 210, 175, 38, 41, 214, 184, 3, 5,
        138, 147, 227, 178, 225, 148, 4, 223, 117, 32,
        17, 91, 172, 241, 21, 12, 61, 190, 66, 149,
        103, 252, 51, 247, 186, 101, 253, 109, 199, 174,
        182, 152, 146, 135, 237, 209, 238, 189, 145, 42,
        120, 44, 132, 114, 1, 45, 92, 242, 215, 20,
        180, 13, 194, 130, 176, 127, 79, 159, 95, 39,
        160, 217, 80, 219, 244, 43, 233, 48, 58, 169,
        116, 112, 73, 100, 202, 203, 121, 94, 33, 235,
        88, 124, 22, 35, 246, 106, 224, 14, 123, 104,
        40, 11, 29, 115, 89, 25, 90, 8, 59, 167,
        2, 226, 153, 218, 151, 68, 212, 234, 231, 157,
        165, 198, 83, 23, 205, 56, 201, 251, 162, 173,
        150, 72, 239, 137, 164, 185, 55, 69, 84, 85,
        26, 28, 228, 248, 255, 107, 181, 7, 232, 163,
        77, 9, 125, 171, 221, 81, 86, 113, 57, 82,
        54, 236, 166, 50, 213, 243, 144, 154, 70, 161,
        168, 15, 111, 108, 53, 183, 27, 37, 177, 170,
        222, 0, 192, 78, 47, 191, 63, 102, 220, 207,
        31, 24, 34, 93, 87, 250
    )

    init {
        // Splits the encoded data into length-prefixed chunks and decodes each one into the string table
        val strings = arrayOfNulls<String>(14)
        var count = 0
        var data = ""
        var dataLength = data.length
        // The first part starts with its own chunk length and key; the second part gets different
        // values at the switch below.
        var chunkLength = 7
        var position = -1
        var chunkKey = 10
        var lastPart = false
        while (true) {
            if (data.isEmpty()) break
            // Position starts at -1, so the first chunk begins at index 0; later, position points
            // at the length character, and this increment skips over it.
            position++
            val chars = data.substring(position, position + chunkLength).toCharArray()
            var j = 0
            do {
                val mask = when (j % 7) {
                    0 -> 23
                    1 -> 1
                    2 -> 18
                    3 -> 68
                    4 -> 44
                    5 -> 64
                    else -> 57
                }
                // Each character is XORed with the chunk key combined with a mask that repeats
                // every seven characters.
                chars[j] = (chars[j].code xor (chunkKey xor mask)).toChar()
                j++
            } while (j < chars.size)
            strings[count++] = String(chars).intern()
            position += chunkLength
            // The character right after a chunk gives the length of the next chunk.
            if (position < dataLength) {
                chunkLength = data[position].code
            }
            else if (lastPart) {
                break
            }
            else {
                // The first part has run out: switch to the second data part, resetting the
                // position, chunk length and key.
                lastPart = true
                data = ""
                dataLength = data.length
                chunkLength = 20
                position = -1
                chunkKey = 17
            }
        }
        encryptedStrings = strings
        decryptedStrings = arrayOfNulls(14)
    }

    private val hostService: LuxHostService
        get() = LuxHostService.getInstance()

    private val logger: Logger = Logger.getInstance(UnattendedHostEventHelper::class.java)

    fun convertAndDispatchLxEvent(
        session: ClientAppSession,
        lxEvent: LxEvent,
        target: Window,
        refEvent: MouseEvent? = null
    ): AWTEvent? {
        // Key passed to every decryptString call in this method; toInt keeps only the low 32 bits.
        val stringKey = 65145330382521L.toInt()
        // A conversion that yields null stops here, so nothing is logged or dispatched and the
        // caller gets null.
        val event = convertLxEvent(session.clientId, lxEvent, target, refEvent) ?: return null
        if (logger.isTraceEnabled) logger.trace(
            decryptString(733598790 - (-30425).toChar().code, 733598790 - (-28149).toChar().code, stringKey) + lxEvent +
            decryptString(733598790 - (-30418).toChar().code, -733598790 - -(-26576).toChar().code, stringKey) + event)
        when (event) {
            is WindowEvent -> {
                if (FocusManagerImpl.FOCUS_REQUESTS_LOG.isDebugEnabled) FocusManagerImpl.FOCUS_REQUESTS_LOG.debug(
                    decryptString(733598790 - (-30420).toChar().code, 733598790 - 23812, stringKey) + event, null)
                // The focus-peer update below runs only when the registry flag read here is false.
                if (!Registry.`is`(decryptString(733598790 - (-30421).toChar().code, -733598790 - -(-13452).toChar().code, stringKey))) {
                    when (event.getID()) {
                        WindowEvent.WINDOW_GAINED_FOCUS -> {
                            // Records the window on the toolkit's focus peer before dispatch, so
                            // the peer's focus state matches the event.
                            IdeToolkit.getInstance().keyboardFocusManagerPeer.setCurrentFocusedWindow(event.getWindow())
                        }
                        WindowEvent.WINDOW_LOST_FOCUS -> {
                            // Losing focus clears the peer's focused window instead of naming a
                            // successor.
                            IdeToolkit.getInstance().keyboardFocusManagerPeer.setCurrentFocusedWindow(null)
                        }
                    }
                }
            }
            is MouseEvent -> {
                // Mouse state is updated before dispatch, with the target window as reference.
                IdeMouseInfoPeer.processMouseEvent(event, target)
                if (event.id == MouseEvent.MOUSE_EXITED) {
                    // Assumes the target's peer is a LuxWindowPeer; the cursor is refreshed right
                    // away when the pointer leaves the window.
                    AWTAccessor.getComponentAccessor().getPeer<LuxWindowPeer>(target).updateCursorImmediately()
                }
            }
            else -> {
                // The selection is made before dispatch, so the dispatched input-method event sees
                // it.
                if (lxEvent is LxInputMethodEvent && lxEvent.selectPreviousCharacter) {
                    selectPreviousCharacter(event.source)
                }
            }
        }
        // Every event that converted successfully is dispatched, whatever branch ran above.
        IdeEventQueue.getInstance().dispatchEvent(event)
        return event
    }

    private fun selectPreviousCharacter(editorComponent: Any) {
        if (editorComponent is EditorComponentImpl) {
            val editor = editorComponent.editor
            val offset = editor.getCaretModel().offset
            // A caret at offset 0 has no previous character, so nothing is selected.
            if (offset <= 0) return
            val selectionModel = editor.selectionModel
            // For example, a caret at offset 5 selects the range 4 to 5.
            selectionModel.setSelection(offset - 1, offset)
        }
        else if (editorComponent is JTextComponent) {
            val textComponent = editorComponent
            val offset = textComponent.caret.dot
            if (offset <= 0) return
            // Sources other than the editor or a text component are left unchanged.
            textComponent.select(offset - 1, offset)
        }
    }

    private fun convertLxEvent(clientId: ClientId, e: LxEvent, target: Window, refEvent: MouseEvent?): AWTEvent? {
        // Key for the error text built in the final branch.
        val stringKey = 48720000121697L.toInt()
        return when (e) {
            is LxKeyEvent -> e.fromLx(clientId, target)
            is LxMouseEventBase -> e.fromLx(clientId, target, false, refEvent)
            is LxInputMethodEvent -> e.fromLx(clientId, target)
            is LxWindowEvent -> e.fromLx(clientId, target) { windowRef ->
                val windowRefKey = 96431169155916L.toInt()
                // Maps the event's window reference to a local Window; a null result leaves the
                // choice to fromLx.
                when (windowRef) {
                    // A missing reference maps straight to null.
                    null -> null
                    is LxIdeFrameRef, is LxNonLuxWindowRef -> IdeFocusManager.getGlobalInstance().getLastFocusedIdeWindow()
                    is LxLuxWindowRef -> hostService.getAdapter(windowRef.id)?.window
                    is LxPopupWindowRef -> getControllerSessionOrNull(application)?.let {
                        // The result is null when there is no controller session or when the popup
                        // is not found; either case logs the warning below.
                        BackendBeAbstractPopup.getPopupWindow(windowRef.id, it)
                    }.also {
                        if (it == null) {
                            logger.warn(
                                decryptString(-563469930 - -(-21171).toChar().code, 563469930 - (-8989).toChar().code, windowRefKey) + windowRef.id +
                                decryptString(-563469930 - -(-21172).toChar().code, 563469930 - (-11032).toChar().code, windowRefKey))
                        }
                    }
                    else -> error(decryptString(-563469930 - -(-21169).toChar().code, 563469930 - (-20069).toChar().code, windowRefKey) + windowRef)
                }
            }
            else -> error(decryptString(2108916300 - 31615, -2108916300 - -31537, stringKey) + e)
        }
    }

    // Decodes an entry of the string table on first use and caches it
    private fun decryptString(index: Int, seed: Int, key: Int): String {
        // Combines the index, key and a constant and keeps the low 16 bits; the result must fall
        // inside the table, or the array access throws.
        val slot = (index xor key xor 0xfffffda5.toInt()) and 0xffff
        if (decryptedStrings[slot] == null) {
            // An empty table slot yields an empty result and caches nothing.
            val chars = encryptedStrings[slot]?.toCharArray() ?: return ""
            // The low byte of the first stored character picks the shift from the 256-entry table.
            val shift = stringKeyTable[chars[0].code and 0xff]
            val mixed = seed xor key
            // The even key comes from the low byte of seed xor key, minus the shift and wrapped
            // into 0..255; for example, byte 5 with shift 10 gives 251.
            var evenKey = (mixed and 0xff) - shift
            if (evenKey < 0) evenKey += 256
            // The odd key is built the same way from the second byte.
            var oddKey = ((mixed and 0xffff) ushr 8) - shift
            if (oddKey < 0) oddKey += 256
            for (j in chars.indices) {
                if (j % 2 == 0) {
                    chars[j] = (chars[j].code xor evenKey).toChar()
                    // Rotates the 8-bit key right by three and mixes in the decoded character, so
                    // each key depends on the earlier same-parity characters; for example, 16
                    // rotates to 2 before the XOR.
                    evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
                }
                else {
                    chars[j] = (chars[j].code xor oddKey).toChar()
                    oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
                }
            }
            // Cached, so later calls for this slot skip decoding.
            decryptedStrings[slot] = String(chars).intern()
        }
        // Non-null here, because the branch above fills the slot whenever it was empty.
        return decryptedStrings[slot]!!
    }
}
