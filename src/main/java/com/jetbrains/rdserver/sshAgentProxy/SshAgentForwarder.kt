/*
 * Runs the local end of an SSH agent. A background daemon thread opens an IPC endpoint, accepts
 * clients one at a time and answers their length-prefixed agent requests by calling the remote
 * SshAgentConnection. The endpoint is a Unix domain socket or a Windows named pipe, chosen once
 * when the class is initialized. start() launches the thread and suspends until the endpoint is
 * open or has failed, which the thread signals through agentStarted. processAcceptedIPC splits
 * each connection into frames, and processIncomingMessage builds each reply in a buffer and writes
 * it with its length. Terminating the lifetime or calling close() closes the IPC, and all log
 * texts come from a table decoded by decryptString.
 */
package com.jetbrains.rdserver.sshAgentProxy

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.util.SystemInfoRt
import com.jetbrains.codeWithMe.model.FailureSignRequestResult
import com.jetbrains.codeWithMe.model.RequestIdentitiesArg
import com.jetbrains.codeWithMe.model.SignRequestArg
import com.jetbrains.codeWithMe.model.SshKeyIdentity
import com.jetbrains.codeWithMe.model.SuccessSignRequestResult
import com.jetbrains.rd.platform.codeWithMe.sshAgentProxy.SSH_AGENT_COMMAND
import com.jetbrains.rd.platform.codeWithMe.sshAgentProxy.SshAgentConnection
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.IOException
import java.nio.channels.ClosedChannelException
import kotlin.concurrent.thread
import kotlin.io.use
import kotlinx.coroutines.CompletableDeferred
import org.jetbrains.annotations.TestOnly

/**
 * Forwards requests of a local ssh process to the remote ssh agent connection
 */
class SshAgentForwarder(val lifetime: Lifetime, private val sshRemoteAgentProxy: SshAgentConnection, private val ipcKeyToReuse: String?) {
  companion object {
    /**
     * Companion property initializers and init blocks run in textual order, so these arrays and
     * the logger must stay above the init block, whose error path calls decryptString.
     */
    private val encryptedStrings: Array<String?> = decodeStringTable()
    /**
     * Cache of decoded texts, filled on demand by decryptString; every index a caller produces
     * must lie in 0..33 or the array access throws.
     */
    private val decryptedStrings = arrayOfNulls<String>(34)
    private val logger = Logger.getInstance(SshAgentForwarder::class.java)
    /**
     * Assigned exactly once, in the init block below.
     */
    val ipcFactory : SshAgentIpcFactory

    init {
      // Unix is checked first. On any other OS the throw fails class initialization, so the first
      // use of SshAgentForwarder raises ExceptionInInitializerError and later uses raise
      // NoClassDefFoundError.
      if (SystemInfoRt.isUnix) {
        ipcFactory = UnixDomainSocketAgentIpcFactory()
      }
      else if (SystemInfoRt.isWindows) {
        ipcFactory = WindowsNamedPipeSshAgentIpcFactory()
      }
      else {
        throw IllegalStateException(decryptString(1757255490 - 39908, 1757255490 - 43734, 111533467941106L.toInt()))
      }
    }

    // Splits the stored blobs into segments and unmasks every character of a segment
    private fun decodeStringTable(): Array<String?> {
      val table = arrayOfNulls<String>(34)
      var count = 0
      var blob = ""
      // Length of the current segment: 8 for the first blob and 16 for the first segment of the
      // second. Every later length is read from the character that follows a segment.
      var segmentLength = 8
      // Starts at -1 because position++ runs before each read; after a segment it points at the
      // length character, and that increment skips it.
      var position = -1
      var lastBlob = false
      while (true) {
        if (blob.isEmpty()) break
        position++
        val chars = blob.substring(position, position + segmentLength).toCharArray()
        for (i in chars.indices) {
          // The mask cycles through seven values by the character's index within its segment, not
          // within the blob.
          val mask = when (i % 7) {
            0 -> 16
            1 -> 68
            2 -> 85
            3 -> 89
            4 -> 17
            5 -> 34
            else -> 13
          }
          // Each character is XORed with 123 xor mask; for example, index 0 uses 123 xor 16 = 107.
          chars[i] = (chars[i].code xor (123 xor mask)).toChar()
        }
        // Entries are stored in reading order; more than 34 segments would overflow the array.
        table[count++] = String(chars).intern()
        position += segmentLength
        if (position < blob.length) {
          segmentLength = blob[position].code
          continue
        }
        // Once the first blob is used up, the loop switches to the second blob exactly once and
        // ends after it.
        if (lastBlob) break
        lastBlob = true
        blob = ""
        segmentLength = 16
        position = -1
      }
      return table
    }

    // Decodes a table entry once and caches the result
    private fun decryptString(selector: Int, key: Int, salt: Int): String {
      // The index is the low 16 bits of selector xor salt xor 0x438d, so each call site's
      // constants pick one table entry.
      val index = (selector xor salt xor 0x438d) and 0xffff
      if (decryptedStrings[index] == null) {
        // A missing entry yields an empty string and is not cached, so it is recomputed on every
        // call.
        val chars = encryptedStrings[index]?.toCharArray() ?: return ""
        // The low byte of the first encoded character selects a fixed offset, and any value above
        // 254 falls to 13. That character is itself decoded in the loop below.
        val offset = when (chars[0].code and 0xff) {
          0 -> 162
          1 -> 42
          2 -> 37
          3 -> 59
          4 -> 226
          5 -> 55
          6 -> 188
          7 -> 143
          8 -> 237
          9 -> 25
          10 -> 241
          11 -> 95
          12 -> 40
          13 -> 18
          14 -> 247
          15 -> 154
          16 -> 131
          17 -> 148
          18 -> 252
          19 -> 210
          20 -> 70
          21 -> 78
          22 -> 127
          23 -> 138
          24 -> 96
          25 -> 195
          26 -> 183
          27 -> 74
          28 -> 177
          29 -> 46
          30 -> 88
          31 -> 174
          32 -> 116
          33 -> 97
          34 -> 35
          35 -> 150
          36 -> 253
          37 -> 185
          38 -> 192
          39 -> 168
          40 -> 119
          41 -> 178
          42 -> 73
          43 -> 66
          44 -> 149
          45 -> 217
          46 -> 105
          47 -> 108
          48 -> 15
          49 -> 223
          50 -> 112
          51 -> 62
          52 -> 157
          53 -> 98
          54 -> 250
          55 -> 152
          56 -> 206
          57 -> 232
          58 -> 50
          59 -> 51
          60 -> 101
          61 -> 85
          62 -> 164
          63 -> 122
          64 -> 155
          65 -> 61
          66 -> 132
          67 -> 165
          68 -> 22
          69 -> 93
          70 -> 240
          71 -> 64
          72 -> 94
          73 -> 184
          74 -> 26
          75 -> 27
          76 -> 244
          77 -> 3
          78 -> 57
          79 -> 167
          80 -> 248
          81 -> 236
          82 -> 205
          83 -> 81
          84 -> 83
          85 -> 41
          86 -> 118
          87 -> 213
          88 -> 208
          89 -> 77
          90 -> 202
          91 -> 209
          92 -> 120
          93 -> 16
          94 -> 140
          95 -> 225
          96 -> 9
          97 -> 104
          98 -> 245
          99 -> 67
          100 -> 23
          101 -> 200
          102 -> 191
          103 -> 44
          104 -> 117
          105 -> 243
          106 -> 92
          107 -> 126
          108 -> 135
          109 -> 147
          110 -> 84
          111 -> 109
          112 -> 89
          113 -> 222
          114 -> 28
          115 -> 234
          116 -> 71
          117 -> 134
          118 -> 142
          119 -> 251
          120 -> 12
          121 -> 176
          122 -> 194
          123 -> 254
          124 -> 137
          125 -> 230
          126 -> 198
          127 -> 125
          128 -> 90
          129 -> 56
          130 -> 52
          131 -> 249
          132 -> 193
          133 -> 20
          134 -> 190
          135 -> 146
          136 -> 103
          137 -> 111
          138 -> 110
          139 -> 68
          140 -> 166
          141 -> 1
          142 -> 215
          143 -> 212
          144 -> 4
          145 -> 11
          146 -> 199
          147 -> 181
          148 -> 63
          149 -> 49
          150 -> 221
          151 -> 246
          152 -> 180
          153 -> 153
          154 -> 31
          155 -> 171
          156 -> 19
          157 -> 173
          158 -> 189
          159 -> 76
          160 -> 233
          161 -> 14
          162 -> 86
          163 -> 106
          164 -> 133
          165 -> 145
          166 -> 187
          167 -> 255
          168 -> 141
          169 -> 24
          170 -> 175
          171 -> 211
          172 -> 203
          173 -> 182
          174 -> 136
          175 -> 10
          176 -> 38
          177 -> 151
          178 -> 82
          179 -> 75
          180 -> 219
          181 -> 33
          182 -> 107
          183 -> 163
          184 -> 5
          185 -> 179
          186 -> 79
          187 -> 114
          188 -> 8
          189 -> 99
          190 -> 30
          191 -> 186
          192 -> 34
          193 -> 102
          194 -> 130
          195 -> 128
          196 -> 45
          197 -> 113
          198 -> 69
          199 -> 17
          200 -> 227
          201 -> 53
          202 -> 58
          203 -> 216
          204 -> 32
          205 -> 65
          206 -> 80
          207 -> 159
          208 -> 235
          209 -> 123
          210 -> 170
          211 -> 242
          212 -> 29
          213 -> 204
          214 -> 36
          215 -> 231
          216 -> 54
          217 -> 7
          218 -> 39
          219 -> 47
          220 -> 115
          221 -> 87
          222 -> 129
          223 -> 158
          224 -> 160
          225 -> 214
          226 -> 124
          227 -> 121
          228 -> 43
          229 -> 224
          230 -> 229
          231 -> 228
          232 -> 48
          233 -> 196
          234 -> 220
          235 -> 100
          236 -> 238
          237 -> 0
          238 -> 144
          239 -> 201
          240 -> 172
          241 -> 218
          242 -> 21
          243 -> 139
          244 -> 60
          245 -> 72
          246 -> 156
          247 -> 207
          248 -> 239
          249 -> 197
          250 -> 161
          251 -> 6
          252 -> 2
          253 -> 169
          254 -> 91
          else -> 13
        }
        // evenKey comes from the low byte of key xor salt and oddKey from its second byte, each
        // minus the offset and wrapped into 0..255. For example, a low byte of 16 with offset 42
        // gives 16 - 42 + 256 = 230.
        val mixedKey = key xor salt
        var evenKey = (mixedKey and 0xff) - offset
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixedKey and 0xffff) ushr 8) - offset
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions use separate running keys. After each character is decoded, its
        // key becomes the 8-bit rotate right by 3 of itself XOR the decoded code, so every
        // character depends on all earlier ones of the same parity. For example, key 1 rotates to
        // 32 before the XOR.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Stored so that later calls with the same index skip decoding.
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }
  }

  init {
    // Terminating the lifetime closes the IPC, and failures of close are logged rather than
    // thrown. The forwarding loop also checks lifetime.isAlive before each accept.
    lifetime.onTermination {
      runCatching { close() }.getOrLogException(logger)
    }
  }

  /**
   * Lazy, so the key is fixed on first access by ipcKey, agentIpc or a log line. A key to reuse is
   * taken only when the factory reports nothing exists under it; a null or existing key is
   * replaced by a freshly generated one.
   */
  private val ipcKeyValue by lazy {
    if (ipcKeyToReuse != null && !ipcFactory.exists(ipcKeyToReuse))
      ipcKeyToReuse
    else ipcFactory.generateKey()
  }
  val ipcKey: String get() = ipcKeyValue

  /**
   * Created on first access from ipcKeyValue; close() also accesses it, so closing before start
   * still creates the IPC object.
   */
  private val agentIpc by lazy { ipcFactory.create(ipcKeyValue) }

  @get:TestOnly
  val sshAgentIpc: SshAgentIpc get() = agentIpc

  /**
   * A daemon thread, so it does not keep the JVM running. It is built unstarted with the object
   * and started by start(), and anything escaping startForwarding is logged here.
   */
  private val forwardingThread = thread (start = false, isDaemon= true, name = decryptString(-1308209670 + 51284, 1308209670 - 48667, 21774176048577L.toInt())) {
    try {
      startForwarding()
    }
    catch (t: Throwable) {
      logger.error(decryptString(-2044429860 + 41373, -2044429860 + 60562, 91485053999339L.toInt()), t)
    }
  }

  /**
   * Completed when the IPC opens, or exceptionally if opening fails, and start() awaits it. Later
   * completions are ignored, so failures after opening do not reach start().
   */
  private val agentStarted = CompletableDeferred<Unit>()

  private fun startForwarding() {
    val stringSalt = 22289732723244L.toInt()
    // The cleanup below logs other messages after a regular end of the accept loop than after an exception
    var loopFinished = false
    try {
      // open comes before complete, so start() returns only once clients can connect.
      agentIpc.open()
      agentStarted.complete(Unit)
      logger.info(decryptString(-1147517850 - 41668, -1147517850 - 33148, stringSalt))

      // The loop ends when the lifetime dies, the IPC reports closed, or accept throws
      // ClosedChannelException. Clients are served one at a time: the next accept waits until
      // processAcceptedIPC returns.
      while (lifetime.isAlive && agentIpc.isOpen) {
        try {
          // use closes the client streams after every connection, however it ends.
          agentIpc.accept().use { incomingIpcStreams ->
            logger.info(decryptString(-1147517850 - 41665, -1147517850 - 34212, stringSalt))
            try {
              processAcceptedIPC(incomingIpcStreams)
            }
            catch (e: ClosedChannelException) {
              // Rethrown so the outer catch stops the loop; any other error ends only the current
              // client.
              throw e
            }
            catch (t:Throwable){
              logger.error(decryptString(-1147517850 - 41666, 1147517850 + 32769, stringSalt), t)
            }
          }
        }
        catch (e: ClosedChannelException) {
          logger.info(decryptString(-1147517850 - 41663, -1147517850 - 44286, stringSalt) + agentIpc.key +
                      decryptString(-1147517850 - 41664, 1147517850 + 48969, stringSalt) + e.message)
          break
        }
      }
      // Reached only after the loop exits normally, including through the break; the flag selects
      // the messages logged in finally.
      loopFinished = true
    }
    catch (e: IOException) {
      // An exception from open arrives here before agentStarted is completed, so start() rethrows
      // it.
      agentStarted.completeExceptionally(e)
      logger.error(decryptString(-1147517850 - 41660, 1147517850 + 33969, stringSalt), e)
    }
    catch (t: Throwable) {
      agentStarted.completeExceptionally(t)
      logger.error(decryptString(-1147517850 - 41656, -1147517850 - 42872, stringSalt), t)
    }
    finally {
      try {
        // close and then cleanup run on every exit path. Errors from each are caught separately,
        // so cleanup still runs when close fails.
        agentIpc.close()
      }
      catch (e: IOException) {
        logger.error(if (loopFinished) decryptString(-1147517850 - 41661, -1147517850 - 31434, stringSalt)
                     else decryptString(-1147517850 - 41657, -1147517850 - 48983, stringSalt), e)
      }

      logger.trace((if (loopFinished) decryptString(-1147517850 - 41662, 1147517850 + 38202, stringSalt)
                    else decryptString(-1147517850 - 41658, -1147517850 - 48430, stringSalt)) + agentIpc.key)

      try {
        agentIpc.cleanup()
      }
      catch (t: Throwable) {
        logger.warn((if (loopFinished) decryptString(-1147517850 - 41659, -1147517850 - 48931, stringSalt)
                     else decryptString(-1147517850 - 41655, 1147517850 + 30398, stringSalt)) + t.message)
      }
    }
  }

  private fun processAcceptedIPC(ipcStreams: SshAgentIpc.Streams) {
    val stringSalt = 51707600175626L.toInt()
    DataInputStream(ipcStreams.inputStream).use { incomingMessageStream ->
      DataOutputStream(ipcStreams.outputStream).use { outcomingMessageStream ->
        while (true) {
          try {
            // Each frame is a 4-byte big-endian length followed by that many bytes; EOF while
            // reading the length ends the connection normally.
            val messageLength = incomingMessageStream.readInt()
            if (logger.isTraceEnabled) {
              logger.trace(decryptString(488891100 + 24251, -488891100 - 29145, stringSalt) + messageLength)
            }

            // readNBytes returns fewer bytes if the stream ends early. Because the body is parsed
            // from its own stream, parsing cannot run into the next frame, and a truncated body
            // raises EOFException, which ends the connection like a normal close.
            val incomingMessageBytes = incomingMessageStream.readNBytes(messageLength)
            DataInputStream(ByteArrayInputStream(incomingMessageBytes)).use { incomingMessageStream ->
              processIncomingMessage(incomingMessageStream, outcomingMessageStream)
            }
          }
          catch (e: EOFException) {
            logger.info(decryptString(488891100 + 24250, -488891100 - 23040, stringSalt))
            break
          }
          catch (e: ClosedChannelException) {
            logger.info(decryptString(488891100 + 24249, -488891100 - 25947, stringSalt))
            // Propagates to startForwarding, which stops accepting.
            throw e
          }
          catch (t: Throwable) {
            logger.error(decryptString(488891100 + 24248, 488891100 + 11338, stringSalt), t)
            // Other errors drop only this connection and leave the accept loop running.
            break
          }
        }
      }
    }
  }

  private fun processIncomingMessage(incomingMessageStream: DataInputStream, dataOutputStream: DataOutputStream) {
    val stringSalt = 82599423065941L.toInt()
    // The first body byte is the agent command code, and the rest of the body depends on the
    // command.
    val commandCode = incomingMessageStream.readByte()

    // The reply is built in memory so its length is known before writing. For example, a one-byte
    // failure reply goes out as length 1 followed by that byte.
    val outcomingMessageOstream = ByteArrayOutputStream()
    val outcomingMessageStream = DataOutputStream(outcomingMessageOstream)
    when (commandCode) {
      SSH_AGENT_COMMAND.SSH_AGENTC_EXTENSION.value -> {
        if (logger.isTraceEnabled) {
          logger.trace(decryptString(-1387900230 - 54766, -1387900230 - 57828, stringSalt))
        }

        // Read with readUTF, which uses a 2-byte length prefix, and used only for logging; the
        // rest of the body is ignored.
        val extensionName = incomingMessageStream.readUTF()
        if (logger.isTraceEnabled) {
          logger.trace(decryptString(-1387900230 - 54765, -1387900230 - 59896, stringSalt) + extensionName)
        }

        // extensions are not forwarded, the request is answered with a failure
        outcomingMessageStream.writeByte(SSH_AGENT_COMMAND.SSH_AGENT_FAILURE.value.toInt())
      }
      SSH_AGENT_COMMAND.SSH_AGENTC_REQUEST_IDENTITIES.value -> {
        if (logger.isTraceEnabled) {
          logger.trace(decryptString(-1387900230 - 54764, -1387900230 - 55006, stringSalt))
        }

        val identities = try {
          // Any error becomes an empty list, so the client gets a valid answer with count 0
          // instead of a failure.
          sshRemoteAgentProxy.requestIdentities(RequestIdentitiesArg(agentIpc.getRequesterProcessInfo()))
        }
        catch (t: Throwable) {
          logger.warn(decryptString(-1387900230 - 54763, 1388031300 - 46016, stringSalt), t)
          emptyList<SshKeyIdentity>()
        }

        if (logger.isTraceEnabled) {
          logger.trace(decryptString(-1387900230 - 54778, -1388031300 + 64886, stringSalt))
        }

        outcomingMessageStream.writeByte(SSH_AGENT_COMMAND.SSH_AGENT_IDENTITIES_ANSWER.value.toInt())
        // Answer layout: the type byte, a 4-byte count, then each key's blob and comment, each
        // written as a 4-byte length plus its bytes.
        outcomingMessageStream.writeInt(identities.size)
        identities.forEach { (keyBlob, comment) ->
          outcomingMessageStream.writeInt(keyBlob.size)
          outcomingMessageStream.write(keyBlob)
          outcomingMessageStream.writeInt(comment.size)
          outcomingMessageStream.write(comment)
        }
      }


      SSH_AGENT_COMMAND.SSH_AGENTC_SIGN_REQUEST.value -> {
        if (logger.isTraceEnabled) {
          logger.trace(decryptString(-1387900230 - 54777, -1387900230 - 61813, stringSalt))
        }

        // Sign request body: the key blob and the data, each length-prefixed, then 4-byte flags.
        val keyBlobLength = incomingMessageStream.readInt()

        val keyBlob = incomingMessageStream.readNBytes(keyBlobLength)
        val data = incomingMessageStream.readNBytes(incomingMessageStream.readInt())
        val flags = incomingMessageStream.readInt()

        // Errors from sign are not caught here; processAcceptedIPC logs them and drops the
        // connection. toUInt reinterprets the flag bits, so -1 becomes 4294967295.
        val signResult =
                sshRemoteAgentProxy.sign(SignRequestArg(keyBlob, data,
                                                        flags.toUInt(), agentIpc.getRequesterProcessInfo(), null))

        if (logger.isTraceEnabled) {
          logger.trace(decryptString(-1387900230 - 54776, 1388031300 - 59601, stringSalt))
        }

        // A result that is neither success nor failure writes nothing, which gives a zero-length
        // reply frame.
        if (signResult is SuccessSignRequestResult) {
          if (logger.isTraceEnabled) {
            logger.trace(decryptString(-1387900230 - 54775, -1388031300 + 48365, stringSalt))
          }
          outcomingMessageStream.writeByte(SSH_AGENT_COMMAND.SSH_AGENT_SIGN_RESPONSE.value.toInt())
          outcomingMessageStream.writeInt(signResult.signature.size)
          outcomingMessageStream.write(signResult.signature)
        }
        else if (signResult is FailureSignRequestResult) {
          if (logger.isTraceEnabled) {
            logger.trace(decryptString(-1387900230 - 54774, -1387900230 - 63572, stringSalt))
          }
          outcomingMessageStream.writeByte(SSH_AGENT_COMMAND.SSH_AGENT_FAILURE.value.toInt())
        }
      }
      else -> {
        // Unknown commands also leave the body empty, so the reply is sent with length 0.
        if (logger.isTraceEnabled) {
          logger.trace(decryptString(-1387900230 - 54773, 1387900230 + 64978, stringSalt) + commandCode)
        }
      }
    }

    // The reply frame is a 4-byte length followed by the body, the same framing as requests.
    val bytes = outcomingMessageOstream.toByteArray()
    dataOutputStream.writeInt(bytes.size)
    dataOutputStream.write(bytes)
  }

  suspend fun start() {
    // Fails with IllegalArgumentException while the thread is running.
    require(!forwardingThread.isAlive) { decryptString(1971292800 - 30508, 1971292800 - 22839, 136281283580103L.toInt()) }
    forwardingThread.start()

    // Suspends until the IPC is open; if opening failed, await rethrows that exception.
    agentStarted.await()
  }

  fun waitFor(timeoutMs: Long) {
    // Waits at most timeoutMs and returns silently on timeout; a value of 0 waits without limit.
    forwardingThread.join(timeoutMs)
  }

  fun isAlive(): Boolean = forwardingThread.isAlive

  @Throws(IOException::class)
  fun close() {
    // Also run by the lifetime handler, and the forwarding thread closes the IPC again in its
    // finally block.
    agentIpc.close()
  }
}
