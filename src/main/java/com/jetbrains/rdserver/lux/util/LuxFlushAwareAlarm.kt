/*
 * Periodically checks whether an adapter has collected draw operations that have gone unflushed
 * for longer than a configured interval, and if so logs the state of Swing's repaint machinery,
 * optionally repairs it and forces a flush. notifyFlush resets the staleness clock that inspect
 * reads; inspect then reschedules itself through the Alarm until it is disposed. All switches and
 * timings are read once from system properties when the companion initialises. Property names, log
 * text and reflected member names come from a packed string table that decrypt unpacks and caches
 * by slot.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package com.jetbrains.rdserver.lux.util

import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.util.Alarm
import com.jetbrains.rd.platform.codeWithMe.lux.util.setField
import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import com.sun.java.swing.SwingUtilities3
import java.time.Instant
import javax.swing.JRootPane
import javax.swing.RepaintManager
import javax.swing.RootPaneContainer
import kotlin.reflect.KProperty1
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.isAccessible

/**
 * Passing adapter.disposable to Alarm ties this alarm's lifetime to the adapter, which the
 * isDisposed check in inspect uses to end the polling loop.
 */
internal class LuxFlushAwareAlarm(
    private val adapter: LuxComponentAdapter,
) : Alarm(adapter.disposable) {
    /**
     * Starts at construction time, so the first check measures from creation. With the default
     * 2000 ms first delay and 100 ms interval, that first check sees about 2000 ms elapsed and
     * counts as stale if any draw operations are pending.
     */
    private var lastFlushTime: Instant = Instant.now()

    /**
     * When disabled, nothing is ever scheduled, because inspect is the only place that
     * reschedules.
     */
    init {
        if (flushAwareEnabled) {
            schedule(flushAwareFirstFlushDelayMs)
        }
    }

    /**
     * Only resets the clock; it does not cancel or reschedule the next inspect.
     */
    fun notifyFlush() {
        lastFlushTime = Instant.now()
    }

    /**
     * Acts only when the adapter is bound, has pending draw operations and has gone more than
     * flushAwareIntervalMs since notifyFlush. It then gathers state, logs, optionally recovers,
     * optionally flushes, and in every non-throwing case queues the next run.
     */
    private fun inspect() {
        val key = 55392185410765L
        val now = Instant.now()
        // For example, a flush at 1000 ms and a check at 1250 ms give 250, which exceeds the
        // default 100.
        val elapsed = now.toEpochMilli() - lastFlushTime.toEpochMilli()
        val drawOperationCollected = adapter.drawOperationsCollected()

        if (adapter.isBound && drawOperationCollected > 0) {
            if (elapsed > flushAwareIntervalMs) {
                val window = adapter.window
                // adapter.window must implement RootPaneContainer; otherwise the cast throws and
                // the reschedule below is not reached.
                val rootPane = (window as RootPaneContainer).rootPane
                val currentManager = RepaintManager.currentManager(window)!!
                // Looks up a non-public RepaintManager member by name; a null property leaves
                // dirtyRegions null and the class name empty.
                val dirtyRegionsProperty =
                    findProperty<RepaintManager, Any>(currentManager, decrypt(7828770, -7811646, key.toInt()))
                dirtyRegionsProperty?.isAccessible = true
                val dirtyRegions: Any? = dirtyRegionsProperty?.get(currentManager)
                val dirtyRegionsImpl = dirtyRegions?.let { it::class.java.name }.orEmpty()

                val repaintManagerType = dirtyRegionsImpl.split("").last()

                val bufferStrategy = window.bufferStrategy
                val vsyncEnabled = SwingUtilities3.isVsyncRequested(window)

                // Null when there is no root pane, no matching member or a non-Boolean value;
                // recovery below reacts only to an explicit false.
                val defaultButtonIsRegistered = if (rootPane != null) {
                    val defaultButtonProperty =
                        findProperty<JRootPane, Any?>(rootPane, decrypt(7828772, -7827778, key.toInt()))
                    defaultButtonProperty?.isAccessible = true
                    defaultButtonProperty?.get(rootPane) as? Boolean
                } else null

                // The fragments are concatenated around the measured values and then trimIndent
                // strips their common indentation.
                if (flushAwareInformEnabled) {
                    val forceRepaintLine =
                        if (flushAwareForceFlush) decrypt(7828773, -7804977, key.toInt()) else ""
                    val message = (decrypt(7828774, 7820265, key.toInt()) + elapsed +
                        decrypt(7828775, 7806099, key.toInt()) + drawOperationCollected +
                        decrypt(7828776, 7809282, key.toInt()) + forceRepaintLine +
                        decrypt(7828777, 7830082, key.toInt()) + repaintManagerType +
                        decrypt(7828778, -7825180, key.toInt()) + bufferStrategy +
                        decrypt(7828779, 7829379, key.toInt()) + vsyncEnabled +
                        decrypt(7828780, 7825979, key.toInt()) + defaultButtonIsRegistered +
                        decrypt(7828781, 7802169, key.toInt())).trimIndent()

                    logger.warn(message)
                }

                // The recovery steps run in a fixed order, each guarded by its own check, so a
                // healthy item is left untouched.
                if (flushAwareAutoRecovery) {
                    logger.info(decrypt(7828782, 7808171, key.toInt()))
                    logger.info(decrypt(7828783, 7802539, key.toInt()))

                    // Builds an instance of a class named in the table through its declared no-arg
                    // constructor, made accessible, and stores it into a field of the current
                    // RepaintManager.
                    if (repaintManagerType != decrypt(7828784, 7808526, key.toInt())) {
                        logger.info(decrypt(7828785, 7809537, key.toInt()))

                        val repaintManagerAuto = Class.forName(decrypt(7828786, 7807508, key.toInt()))
                            .getDeclaredConstructor()
                            .also { it.isAccessible = true }
                            .newInstance()

                        currentManager.setField(decrypt(7828787, 7807275, key.toInt()), repaintManagerAuto)
                    }

                    logger.info(decrypt(7828788, -7817557, key.toInt()))

                    if (bufferStrategy == null) {
                        logger.info(decrypt(7828789, -7816580, key.toInt()))
                        // Requests a two-buffer strategy only when the window has none yet.
                        window.createBufferStrategy(2)
                    }

                    logger.info(decrypt(7828790, -7803180, key.toInt()))

                    if (!vsyncEnabled) {
                        logger.info(decrypt(7828791, 7806783, key.toInt()))
                        SwingUtilities3.setVsyncRequested(window, true)
                    }

                    logger.info(decrypt(7828792, -7825168, key.toInt()))

                    // Reaching this point implies rootPane was non-null, because the flag is null
                    // whenever rootPane is null.
                    if (defaultButtonIsRegistered == false) {
                        logger.info(decrypt(7828793, 7821647, key.toInt()))

                        rootPane.setField(decrypt(7828794, 7831497, key.toInt()), true)
                    }
                }

                // Runs regardless of recovery, so pending operations are pushed even when nothing
                // was repaired.
                if (flushAwareForceFlush) {
                    adapter.flush()
                }
            }
        }

        // Keeps the polling loop alive at the fixed interval until the adapter's disposable
        // disposes this alarm.
        if (!isDisposed) {
            schedule(flushAwareIntervalMs)
        }
    }

    /**
     * Searches the runtime class's Kotlin member properties for the first name match. The cast to
     * KProperty1<T, R> is unchecked, so a wrong R surfaces only when the value is used.
     */
    @Suppress("UNCHECKED_CAST")
    private inline fun <reified T : Any, R> findProperty(
        instance: T,
        nameOfMember: String,
    ): KProperty1<T, R>? {
        val property = instance::class.memberProperties
            .firstOrNull { it.name == nameOfMember }
        return property as? KProperty1<T, R>
    }

    /**
     * ModalityState.any() lets the check run even while a modal dialog is showing.
     */
    private fun schedule(delay: Int) {
        addRequest({ inspect() }, delay, ModalityState.any())
    }

    /**
     * Companion properties initialise in textual order, so both string arrays must exist before
     * any decrypt call below.
     */
    companion object {
        private const val INIT_KEY = 86970898485589L

        // Per-position masks applied to every packed chunk of the string table
        private val CHUNK_MASK = intArrayOf(88, 109, 48, 65, 10, 21, 30)

        // Key offsets selected by the low byte of an entry's first character
        private val KEY_OFFSETS = intArrayOf(
            75, 151, 215, 254, 18, 129, 66, 233, 147, 102,
            38, 205, 97, 20, 126, 114, 49, 201, 65, 235,
            12, 119, 175, 207, 17, 71, 152, 116, 231, 13,
            67, 136, 146, 217, 63, 230, 45, 158, 140, 69,
            104, 23, 105, 188, 166, 131, 167, 72, 35, 225,
            70, 132, 112, 100, 138, 89, 53, 198, 121, 93,
            77, 162, 109, 178, 177, 244, 186, 118, 46, 183,
            195, 220, 252, 223, 130, 16, 8, 141, 61, 134,
            60, 90, 176, 172, 191, 5, 239, 101, 189, 148,
            161, 187, 115, 29, 7, 224, 245, 142, 171, 250,
            64, 156, 10, 33, 40, 149, 113, 247, 179, 226,
            2, 41, 92, 139, 73, 242, 98, 219, 117, 184,
            214, 202, 0, 160, 153, 51, 159, 31, 78, 145,
            30, 91, 94, 209, 210, 87, 43, 206, 208, 196,
            34, 222, 251, 124, 95, 190, 241, 200, 213, 238,
            68, 135, 133, 99, 19, 37, 103, 204, 150, 127,
            21, 54, 227, 55, 163, 253, 85, 56, 203, 125,
            246, 44, 42, 50, 143, 84, 128, 228, 11, 59,
            48, 6, 123, 62, 106, 182, 57, 122, 26, 248,
            221, 58, 120, 4, 80, 234, 25, 168, 192, 32,
            173, 193, 15, 76, 28, 36, 212, 47, 27, 111,
            1, 232, 197, 79, 52, 74, 107, 165, 24, 240,
            83, 86, 237, 174, 144, 14, 181, 199, 157, 154,
            243, 194, 108, 185, 218, 88, 169, 255, 216, 39,
            211, 229, 180, 236, 81, 137, 96, 110, 82, 170,
            249, 9, 22, 164, 155, 3,
        )

        /**
         * Must stay above every decrypt call in the companion, or those calls would index a
         * not-yet-assigned array.
         */
        private val encodedStrings: Array<String?> = unpackStrings()

        /**
         * One cache slot per table entry; both arrays hold 40 entries.
         */
        private val decodedStrings: Array<String?> = arrayOfNulls(40)

        private val FLUSH_AWARE_ENABLED_KEY: String = decrypt(-2105737062, 2105718695, INIT_KEY.toInt())

        private val FLUSH_AWARE_INFORM_KEY: String = decrypt(-2105737061, 2105733210, INIT_KEY.toInt())

        private val FLUSH_AWARE_INTERVAL_KEY: String = decrypt(-2105737060, -2105727937, INIT_KEY.toInt())

        private val FLUSH_AWARE_FIRST_FLUSH_DELAY_KEY: String =
            decrypt(-2105737059, -2105734572, INIT_KEY.toInt())

        private val FLUSH_AWARE_FORCE_FLUSH_KEY: String = decrypt(-2105737058, -2105717625, INIT_KEY.toInt())

        private val FLUSH_AWARE_AUTO_RECOVERY: String = decrypt(-2105737057, -2105711931, INIT_KEY.toInt())

        /**
         * Absent means true; toBoolean returns true only for "true" in any letter case, so any
         * other value disables the feature.
         */
        private val flushAwareEnabled: Boolean =
            System.getProperties().getProperty(decrypt(-2105737053, -2105721694, INIT_KEY.toInt()))?.toBoolean() ?: true

        private val flushAwareInformEnabled: Boolean =
            System.getProperties().getProperty(decrypt(-2105737052, -2105721416, INIT_KEY.toInt()))?.toBoolean() ?: true

        /**
         * A missing or non-numeric value falls back to 100 ms; the same rule gives 2000 ms for the
         * first delay below.
         */
        private val flushAwareIntervalMs: Int =
            System.getProperties().getProperty(decrypt(-2105737051, 2105706018, INIT_KEY.toInt()))?.toIntOrNull() ?: 100

        private val flushAwareFirstFlushDelayMs: Int =
            System.getProperties().getProperty(decrypt(-2105737050, -2105712534, INIT_KEY.toInt()))?.toIntOrNull() ?: 2000

        private val flushAwareForceFlush: Boolean =
            System.getProperties().getProperty(decrypt(-2105737049, -2105707248, INIT_KEY.toInt()))?.toBoolean() ?: true

        private val flushAwareAutoRecovery: Boolean =
            System.getProperties().getProperty(decrypt(-2105737064, 2105725764, INIT_KEY.toInt()))?.toBoolean() ?: true

        private val logger: Logger = logger<LuxFlushAwareAlarm>()

        /** Builds the encoded string table from the two packed blocks. */
        private fun unpackStrings(): Array<String?> {
            val table = arrayOfNulls<String>(40)
            // The second block is appended right after the entries produced by the first, using
            // the returned index.
            val count = unpackChunks("", 7, 119, table, 0)
            unpackChunks("", 25, 65, table, count)
            return table
        }

        /**
         * Splits [packed] into chunks, each preceded by its length character (the first length is given),
         * unmasks them and stores them into [table] from [start]; returns the next free index.
         */
        private fun unpackChunks(packed: String, firstLength: Int, seed: Int, table: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var position = 0
            while (true) {
                // An empty block adds nothing and returns start unchanged.
                if (packed.isEmpty()) return count
                val chars = packed.substring(position, position + length).toCharArray()
                for (j in chars.indices) {
                    // The mask cycles every seven characters, so position 8 uses CHUNK_MASK[1],
                    // combined with the block's seed.
                    chars[j] = (chars[j].code xor (seed xor CHUNK_MASK[j % 7])).toChar()
                }
                table[count++] = String(chars).intern()
                position += length
                if (position >= packed.length) {
                    return count
                }
                // After each chunk, the next character holds the following chunk's length and is
                // skipped before reading.
                length = packed[position].code
                position++
            }
        }

        /** Decodes an entry of the string table, caching the result. */
        private fun decrypt(slotSeed: Int, keySeed: Int, methodKey: Int): String {
            // Only the low 16 bits form the index, which must fall below 40 to address the tables.
            val slot = (slotSeed xor methodKey xor 0xffff91ed.toInt()) and 0xffff
            decodedStrings[slot]?.let { return it }
            // A slot with no entry yields an empty string, which is not cached.
            val chars = encodedStrings[slot]?.toCharArray() ?: return ""
            // The first character's low byte picks the offset that is subtracted from both
            // starting keys.
            val offset = KEY_OFFSETS[chars[0].code and 0xff]
            val mixed = keySeed xor methodKey
            var evenKey = (mixed and 0xff) - offset
            // Wraps into 0..255; for example, a low byte of 10 minus an offset of 75 gives -65,
            // which becomes 191.
            if (evenKey < 0) {
                evenKey += 256
            }
            var oddKey = ((mixed and 0xffff) ushr 8) - offset
            if (oddKey < 0) {
                oddKey += 256
            }
            // Even and odd positions use separate keys. After each character, its key is rotated
            // right by three bits within a byte and XORed with the decoded character, so each
            // output depends on earlier characters of the same parity. For example, key 1 rotates
            // to 32.
            for (j in chars.indices) {
                if (j % 2 == 0) {
                    chars[j] = (chars[j].code xor evenKey).toChar()
                    evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
                } else {
                    chars[j] = (chars[j].code xor oddKey).toChar()
                    oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
                }
            }
            // Cached so that later calls for the same slot skip decoding.
            val result = String(chars).intern()
            decodedStrings[slot] = result
            return result
        }
    }
}
