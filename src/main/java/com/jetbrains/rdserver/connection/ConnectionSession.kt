/*
 * Coordinates one client session that may arrive over several wires. Each call to tryAddWire
 * registers a candidate wire, asks the confirmation handler once, and returns a future that
 * resolves to that wire's own outcome. The handler's answer completes additionalEvidence, and the
 * init block turns it into the allowed future, which pairs the single chosen wire (or null) with
 * the state. Every per-wire future is derived from allowed, so they all resolve together. Only the
 * chosen wire, or every wire when none is chosen, gets the state mapped to N; the others get
 * DECLINED.
 */
package com.jetbrains.rdserver.connection

import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.split.connection.P.F
import com.intellij.platform.split.connection.P.J
import com.intellij.platform.split.connection.P.N
import com.intellij.platform.split.connection.P.U
import com.jetbrains.rd.platform.util.delayFuture
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.connection2.ActionHandler
import com.jetbrains.rdserver.connection2.SessionManager
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicBoolean

class ConnectionSession(
    val confirmationHandler: ActionHandler,
    val request: SessionManager,
    private val guestAllowed: Boolean
) {
    val sessionId: String = request.sessionId
    val clientName = request.clientName
    /**
     * Terminated by close, by a null chosen wire or null status, or by a status change;
     * termination runs notifyHandlerClosed through onTermination.
     */
    private val lifetime = LifetimeDefinition()

    /**
     * Handed to the confirmation handler in confirmContext and completed by it; its value drives
     * the init block.
     */
    private val additionalEvidence = CompletableFuture<ConnectionState>()
    /**
     * Completes at most once with the chosen wire and the state; a null wire means the state
     * applies to every wire.
     */
    private val allowed = CompletableFuture<Pair<U?, ConnectionState>>()
    /**
     * Every wire seen by tryAddWire, in arrival order; handleConfirmation falls back to the first
     * when no preferred wire exists.
     */
    private val possibleWires = ArrayList<U>()
    // true once the confirmation has been requested for this session
    private val confirmationRequested = AtomicBoolean()
    /**
     * Set only while null, so it holds the first wire that passed checkPasswordRequirement, not
     * the latest one.
     */
    private var mostRecentWire : U? = null

    init {
        // Runs when the handler answers: a decline or guest limit resolves allowed at once with no
        // wire, while other states must pick a wire first.
        additionalEvidence.thenAccept { state ->
            when (state) {
                ConnectionState.USER_DECLINE, ConnectionState.GUEST_LIMIT -> {
                    allowed.complete(null to state)
                }
                else -> {
                    // During the two-second wait, a password-checked wire added by tryAddWire
                    // finds additionalEvidence done and completes allowed itself, so the delayed
                    // call then returns early.
                    if (mostRecentWire == null) {
                        // no preferred wire yet, decide after a delay
                        delayFuture(Duration.ofSeconds(2)).thenAccept { handleConfirmation(state!!) }
                    } else {
                        handleConfirmation(state!!)
                    }
                }
            }
        }
        lifetime.onTermination(::notifyHandlerClosed)
        // Once decided, the session lives only while the chosen wire's status stays J or F; a null
        // wire or null status ends it right away.
        allowed.handle { (wire, _), _ ->
            val status = wire?.P()
            if (status != null) {
                status.advise(lifetime.lifetime) { state ->
                    if (state != J && state != F) {
                        lifetime.terminate()
                    }
                }
            } else {
                lifetime.terminate()
            }
        }
    }

    private fun handleConfirmation(result: ConnectionState) {
        // Guards against a second decision, for example the delayed call arriving after tryAddWire
        // has already chosen.
        if (allowed.isDone) return
        var wire = mostRecentWire
        if (wire == null) {
            // Falls back to the earliest registered wire.
            wire = possibleWires.first()
        }
        if (LOG.isDebugEnabled) {
            val key = 1889704167899L.toInt()
            LOG.debug(decode(-81428663, -81451972, key) + wire.P() + decode(-81428664, -81451490, key) + sessionId)
        }
        allowed.complete(wire to result)
    }

    private fun confirmContext(evidence: SessionManager, wire: U) {
        // compareAndSet lets only the first wire's evidence reach the handler; later wires share
        // the same pending answer.
        if (confirmationRequested.compareAndSet(false, true)) {
            confirmationHandler.askForConfirmationIfNeeded(sessionId, evidence, wire, additionalEvidence)
        }
    }

    private fun checkPasswordRequirement(wire: U): Boolean {
        // A null anywhere along the chain counts as false.
        return wire.P()?.P()?.K() == true
    }


    fun tryAddWire(
        wire: U,
        evidence: SessionManager
    ): CompletableFuture<N> {
        // key for the encrypted log strings of this method
        val key = 122927800840588L.toInt()
        // Only the first wire that passes the check becomes preferred; if the handler has already
        // answered, the decision is made here instead of in the init block.
        if (checkPasswordRequirement(wire)) {
            if (mostRecentWire == null) {
                if (LOG.isDebugEnabled) {
                    LOG.debug(decode(1541850906, 1541862954, key) + wire.P() + decode(1541850907, 1541861171, key))
                }
                mostRecentWire = wire
                if (additionalEvidence.isDone) {
                    if (LOG.isDebugEnabled) {
                        LOG.debug(decode(1541850900, 1541863502, key) + additionalEvidence.get())
                    }
                    handleConfirmation(additionalEvidence.get())
                }
            }
        }
        synchronized(possibleWires) {
            possibleWires.add(wire)
        }

        if (LOG.isDebugEnabled) {
            LOG.debug(decode(1541850902, -1541860273, key) + wire.P() + decode(1541850903, 1541859467, key) + sessionId)
        }
        confirmContext(evidence, wire)
        // Each caller gets its own mapping of the shared decision. For example, with wires A and B
        // and A chosen with ACCEPT, A's future yields ACCEPTED and B's yields DECLINED.
        return allowed.handle { result, error -> getConnectionResultForWire(error, wire, result) }
    }

    private fun notifyHandlerClosed() {
        if (LOG.isDebugEnabled) {
            val key = 30809694034496L.toInt()
            LOG.debug(decode(1893625054, -1893616950, key) + sessionId + decode(1893625055, -1893600539, key))
        }
        // Invoked from lifetime termination, so the handler hears about every way the session
        // ends.
        confirmationHandler.onSessionClosed(this)
    }

    private fun getConnectionResultForWire(error: Throwable?, wire: U, state: Pair<U?, ConnectionState>): N {
        // key for the encrypted log strings of this method
        val key = 136314847171978L.toInt()
        val (chosenWire, result) = state
        if (LOG.isDebugEnabled) {
            LOG.debug(
                decode(1175134987, 1175149284, key) + wire.P() +
                    decode(1175134984, -1175136215, key) + chosenWire?.P() +
                    decode(1175134985, 1175137441, key) + result
            )
        }
        // Identity comparison; a null chosen wire (decline or guest limit) applies the state to
        // every wire.
        val sameWire = chosenWire === wire || chosenWire == null
        if (LOG.isDebugEnabled) {
            LOG.debug(decode(1175134990, -1175126467, key) + sameWire)
        }
        if (!sameWire) {
            return N.DECLINED
        }
        // Each state maps one to one onto an N value for the chosen wire.
        return when (result) {
            ConnectionState.USER_DECLINE -> N.USER_DECLINED
            ConnectionState.GUEST_LIMIT -> N.GUEST_LIMIT_REACHED
            ConnectionState.ACCEPT -> N.ACCEPTED
            ConnectionState.HAS_PASSWORD -> N.PASSWORD_REQUIRED
        }
    }

    fun close() {
        // Stops the status subscription bound to this lifetime and triggers notifyHandlerClosed.
        lifetime.terminate()
    }

    companion object {
        private val STRING_XOR_KEYS = intArrayOf(66, 41, 81, 104, 12, 29, 50)
        private val encryptedStrings: Array<String?> = loadStringTable()
        /**
         * Cache of decoded entries, indexed like the encrypted table.
         */
        private val decodedStrings = arrayOfNulls<String>(22)
        private val LOG = Logger.getInstance(ConnectionSession::class.java)

        private val STRING_SHIFTS = intArrayOf(
            25, 182, 228, 18, 31, 75, 121, 20, 126, 120, 212, 174, 183, 86, 63, 55,
            4, 134, 115, 80, 239, 181, 249, 99, 19, 73, 34, 131, 1, 45, 26, 74,
            247, 155, 21, 118, 3, 140, 112, 94, 255, 203, 150, 141, 233, 35, 246, 143,
            187, 62, 105, 130, 42, 56, 185, 70, 221, 101, 44, 164, 29, 107, 100, 163,
            51, 37, 108, 48, 91, 147, 33, 16, 59, 241, 23, 202, 113, 47, 66, 214,
            251, 71, 209, 10, 159, 104, 192, 177, 245, 219, 138, 0, 216, 137, 165, 15,
            237, 116, 149, 90, 204, 198, 60, 9, 254, 167, 225, 235, 30, 253, 111, 65,
            117, 186, 199, 170, 161, 119, 166, 50, 215, 128, 5, 230, 218, 148, 193, 129,
            22, 146, 205, 171, 240, 220, 236, 176, 2, 27, 109, 210, 41, 17, 79, 184,
            248, 201, 127, 43, 208, 13, 83, 57, 8, 38, 96, 103, 156, 49, 102, 133,
            46, 123, 173, 36, 97, 178, 222, 54, 152, 24, 196, 95, 211, 200, 244, 77,
            162, 144, 190, 207, 197, 58, 76, 213, 69, 88, 231, 179, 106, 172, 122, 6,
            243, 89, 206, 114, 226, 158, 160, 194, 84, 238, 28, 145, 188, 189, 154, 135,
            227, 223, 67, 232, 39, 242, 81, 136, 191, 168, 61, 142, 157, 40, 68, 7,
            92, 229, 234, 224, 12, 85, 11, 124, 217, 14, 32, 53, 64, 93, 180, 78,
            139, 151, 52, 98, 110, 82, 195, 175, 252, 169, 72, 153, 132, 125, 87, 250
        )

        // Splits the length-prefixed blobs into the encrypted string table
        private fun loadStringTable(): Array<String?> {
            val table = arrayOfNulls<String>(22)
            var count = 0
            var blob = ""
            var length = 17
            var salt = 16
            var lastBlob = false
            var pos = -1
            while (true) {
                // An empty blob ends loading with the entries filled so far.
                if (blob.isEmpty()) return table
                pos++
                val chars = blob.substring(pos, pos + length).toCharArray()
                var i = 0
                do {
                    // Each char is XORed with the current salt combined with a key that cycles
                    // every seven positions.
                    chars[i] = (chars[i].code xor (salt xor STRING_XOR_KEYS[i % 7])).toChar()
                    i++
                } while (i < chars.size)
                table[count++] = String(chars).intern()
                pos += length
                if (pos < blob.length) {
                    // The char after a segment gives the length of the next one.
                    length = blob[pos].code
                } else if (lastBlob) {
                    return table
                } else {
                    // When the first blob runs out, switches to the second with its own salt and
                    // starting length; running out of that one finishes the table.
                    blob = ""
                    length = '$'.code
                    salt = 73
                    lastBlob = true
                    pos = -1
                }
            }
        }

        // Decodes an entry of the encrypted string table and caches the result
        private fun decode(id: Int, salt: Int, key: Int): String {
            // Folds id and key into a table index, keeping only the low 16 bits.
            val index = (id xor key xor 0x3690) and 0xffff
            if (decodedStrings[index] == null) {
                val chars = encryptedStrings[index]?.toCharArray() ?: return ""
                // The low byte of the first encrypted char picks a shift from STRING_SHIFTS.
                val shift = STRING_SHIFTS[chars[0].code and 0xff]
                val mixed = salt xor key
                // Even and odd positions get separate starting keys from the low and high bytes of
                // salt xor key, minus the shift, wrapped into 0..255. For example, a byte of 10
                // with a shift of 30 gives -20, which wraps to 236.
                var even = (mixed and 0xff) - shift
                if (even < 0) {
                    even += 256
                }
                var odd = ((mixed and 0xffff) ushr 8) - shift
                if (odd < 0) {
                    odd += 256
                }
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor even).toChar()
                        // Rotates the key right by three within a byte, so 1 becomes 32, then
                        // mixes in the decoded char, so each char depends on all earlier chars of
                        // the same parity.
                        even = (((even ushr 3) or (even shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor odd).toChar()
                        odd = (((odd ushr 3) or (odd shl 5)) xor chars[i].code) and 0xff
                    }
                }
                // Interned and cached, so later calls with the same index skip decoding.
                decodedStrings[index] = String(chars).intern()
            }
            return decodedStrings[index]!!
        }
    }
}
