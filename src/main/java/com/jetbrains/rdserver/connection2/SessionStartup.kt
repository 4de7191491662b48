/*
 * Runs one client's session startup inside a telemetry span, in a fixed order: project session
 * initialization, message delivery, solution initialization, service preloading, then project
 * session activation. Each step waits for the one before it, so message delivery never starts
 * before the project session is initialized. The span name and events come from decodeString,
 * which descrambles entries of a table built once in the companion's init and caches each result
 * by slot.
 */
package com.jetbrains.rdserver.connection2

import com.intellij.codeWithMe.asContextElement
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.platform.diagnostic.telemetry.TelemetryManager
import com.intellij.remoteDev.tracing.RDCT
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.RemoteAppSessionImpl
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.core.RemoteProjectSessionImpl
import com.jetbrains.rdserver.protocol.PerClientProtocolExtListenerManager
import io.opentelemetry.api.trace.StatusCode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/**
 * Class, which performs client startup.
 */
internal class SessionStartup(
  private val appSession: RemoteAppSessionImpl,
  private val listenerManager: PerClientProtocolExtListenerManager,
  private val projectSession: RemoteProjectSessionImpl,
  private val solution: Solution,
  private val clientListener: RemoteClientSessionListener,
  private val lifetime: LifetimeDefinition
) {
  /**
   * Only the low 32 bits of this value, taken by toInt, are passed as the key to every
   * decodeString call.
   */
  private val stringKey = 95978203597069L
  @Suppress("UsePropertyAccessSyntax")
  suspend fun CoroutineScope.start() {
    val tracer = TelemetryManager.getTracer(RDCT)

    // The span is started before the try block, so the finally block can end it on every exit
    // path.
    val span = tracer.spanBuilder(decodeString(1430561019, -1430578721, stringKey.toInt()))
      .startSpan()

    try {
      span.makeCurrent().use {
        // The client id element runs the initializer under this client's id, and ModalityState.any
        // lets the EDT task run even while a modal dialog is open.
        withContext(Dispatchers.EDT + appSession.getClientId().asContextElement() + ModalityState.any().asContextElement()) {
          ProjectSessionInitializer(clientListener, lifetime, projectSession).initialize()
        }
        span.addEvent(decodeString(1430561023, -1430566467, stringKey.toInt()))
        // Delivery begins only after the project session is initialized, and before the solution
        // is initialized.
        listenerManager.startDeliveringMessages(projectSession, solution)

        // Unlike the other two EDT blocks, this one adds no client id element.
        withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
          SolutionInitializer(solution).initialize()
        }
        span.addEvent(decodeString(1430561021, -1430583175, stringKey.toInt()))
        // This receives the outer receiver scope, not a withContext scope.
        projectSession.preloadServices(this@start)

        withContext(Dispatchers.EDT + appSession.getClientId().asContextElement() + ModalityState.any().asContextElement()) {
          ProjectSessionActivator(clientListener, lifetime, projectSession, solution).activate()
        }
      }
    }
    catch (ex: CancellationException) {
      // Cancellation is rethrown without setting an error status, so a cancelled startup is not
      // recorded as a failure.
      throw ex
    }
    catch (ex: Throwable) {
      // Any other failure marks the span as ERROR and then propagates to the caller.
      span.setStatus(StatusCode.ERROR)
      throw ex
    }
    finally {
      span.end()
    }
  }

  private companion object {
    val encodedStrings: Array<String?>
    /**
     * This is a lazily filled cache indexed by the same slot as encodedStrings.
     */
    val decodedStrings: Array<String?> = arrayOfNulls(8)

    // Builds the table of encoded strings from two packed segments.
    init {
      // Each pass XORs one chunk and stores it as the next entry. After the chunk, the character
      // at the new offset gives the next chunk length. When the first segment runs out, the loop
      // switches to the second segment with key 17 and a first length of 37, and it stops at the
      // end of the second segment.
      val strings = arrayOfNulls<String>(8)
      var count = 0
      var data = ""
      var key = 18
      var chunkLength = 31
      var offset = -1
      var secondPart = false
      while (true) {
        if (data.isEmpty()) break
        // This skips the length character. Because offset starts at -1, the first chunk starts at
        // index 0.
        offset++
        val chars = data.substring(offset, offset + chunkLength).toCharArray()
        var pos = 0
        do {
          val mask = when (pos % 7) {
            0 -> 2
            1 -> 21
            2 -> 14
            3 -> 112
            4 -> 23
            5 -> 27
            else -> 49
          }
          // The mask repeats every 7 positions and is combined with the segment key.
          chars[pos] = (chars[pos].code xor (key xor mask)).toChar()
          pos++
        } while (pos < chars.size)
        strings[count++] = String(chars).intern()
        offset += chunkLength
        if (offset < data.length) {
          chunkLength = data[offset].code
          continue
        }
        if (secondPart) {
          break
        }
        secondPart = true
        data = ""
        key = 17
        chunkLength = 37
        offset = -1
      }
      encodedStrings = strings
    }

    fun decodeString(id: Int, seed: Int, key: Int): String {
      // The slot comes from id, key and a constant, and it is masked to 16 bits.
      val slot: Int = (id xor key xor -5642) and 65535
      if (decodedStrings[slot] == null) {
        // A missing entry returns an empty string and is not cached.
        val charArray = encodedStrings[slot]?.toCharArray() ?: return ""
        val tableIndex: Int = charArray[0].code and 255
        // The low byte of the first character picks a shift from the table. An index past the end
        // of the table falls back to 33.
        val shift: Int = if (tableIndex < table.size) table.get(tableIndex) else 33
        val mixed: Int = seed xor key
        // Keys are wrapped into the range 0..255. For example, a mixed low byte of 10 with a shift
        // of 20 gives -10, which becomes 246.
        var evenKey = ((mixed and 255) - shift)
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 65535) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        var pos = 0
        while (pos < charArray.size) {
          if (pos % 2 == 0) {
            charArray[pos] = (charArray[pos].code xor evenKey).toChar()
            // After each character is decoded, its key is rotated right by 3 within a byte and
            // then XORed with that character. Each output therefore depends on the earlier
            // characters with the same parity.
            evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor charArray[pos].code) and 255
          } else {
            charArray[pos] = (charArray[pos].code xor oddKey).toChar()
            oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor charArray[pos].code) and 255
          }
          pos++
        }
        decodedStrings[slot] = String(charArray).intern()
      }
      return decodedStrings[slot]!!
    }
    val table: IntArray = intArrayOf(
      17, 69, 168, 86, 146, 252, 142, 27, 100, 155, 243, 126, 116, 157, 5, 106, 136, 165, 64, 3, 62,
      156, 127, 226, 232, 49, 206, 250, 209, 195, 204, 53, 251, 154, 145, 22, 124, 203, 175, 184,
      21, 193, 230, 89, 167, 234, 41, 84, 144, 85, 160, 12, 189, 24, 30, 188, 139, 229, 120, 202, 102,
      247, 119, 99, 48, 138, 72, 191, 110, 182, 38, 109, 87, 186, 221, 6, 181, 185, 8, 141, 196, 153,
      54, 36, 105, 218, 23, 80, 107, 197, 249, 70, 40, 39, 217, 81, 15, 239, 158, 231, 194, 82, 220,
      164, 255, 137, 171, 77, 2, 170, 228, 115, 178, 216, 183, 166, 66, 79, 129, 25, 111, 210, 96,
      118, 7, 14, 237, 47, 18, 244, 1, 223, 71, 75, 253, 199, 43, 59, 94, 174, 44, 50, 192, 248, 76,
      63, 117, 211, 148, 29, 238, 213, 201, 10, 212, 51, 152, 55, 121, 104, 240, 134, 159, 173, 219,
      135, 35, 45, 83, 143, 187, 58, 16, 224, 56, 241, 42, 65, 205, 52, 0, 208, 176, 32, 91, 149, 13,
      34, 57, 198, 92, 180, 163, 19, 133, 98, 93, 101, 130, 113, 108, 88, 20, 245, 140, 61, 125, 161,
      67, 123, 222, 162, 90, 151, 26, 227, 214, 172, 37, 150, 74, 114, 68, 4, 131, 179, 225, 78, 242,
      128, 31, 97, 177, 11, 235, 46, 73, 60, 246, 215, 233, 95, 122, 207, 190, 112, 147, 103, 132,
      254, 169, 200, 9, 28, 236)
  }
}
