/*
 * Serves browser resource requests by fetching each URL through a java.net connection and handing
 * the result back to CEF. processRequest opens the connection, copies the request's headers,
 * method and body, then tells CEF to continue. getResponseHeaders reports the headers, status,
 * MIME type and length. readResponse copies body bytes in chunks, and cancel closes the input
 * stream. All four share the one connection field, so processRequest must have assigned it before
 * the other calls; log messages come from a companion string table that is decoded lazily.
 */
package com.jetbrains.rdserver.cef

import com.intellij.openapi.diagnostic.logger
import com.jetbrains.rd.platform.codeWithMe.cef.asByteArray
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import org.cef.callback.CefCallback
import org.cef.handler.CefResourceHandler
import org.cef.misc.IntRef
import org.cef.misc.StringRef
import org.cef.network.CefRequest
import org.cef.network.CefResponse

/**
 * Used only for debug-level messages when a connection step throws IOException.
 */
private val LOG = logger<BackendDefaultCefResourceHandler>()

/**
 * A default resource handler for the browser.
 */
internal class BackendDefaultCefResourceHandler: CefResourceHandler {
  companion object {
    /**
     * Filled by the init block with up to 17 still-encoded entries, one per segment of the data
     * strings, in order.
     */
    private val encryptedStrings: Array<String?>
    /**
     * Lazy cache parallel to encryptedStrings; decryptString fills a slot the first time it is
     * asked for it.
     */
    private val decryptedStrings: Array<String?>

    /**
     * Walks each data string in segments, XORs every char of a segment and stores the interned
     * result in the next slot; the first segment has a fixed length and every later one is read
     * from a length char placed just after the previous segment.
     */
    init {
      val strings = arrayOfNulls<String>(17)
      var count = 0
      var data = ""
      var dataLength = data.length
      var segmentLength = 7
      var position = -1
      var dataKey = 98
      var secondPart = false
      while (true) {
        if (data.isEmpty()) break
        // position starts at -1, so this step lands on index 0 for the first segment and steps
        // over the length char for later ones.
        position++
        val segment = data.substring(position, position + segmentLength).toCharArray()
        var index = 0
        do {
          val indexKey = when (index % 7) {
            0 -> 84
            1 -> 107
            2 -> 102
            3 -> 1
            4 -> 15
            5 -> 5
            else -> 97
          }
          // The mask is dataKey xor a key that repeats every 7 chars; at index 0 of the first pass
          // it is 98 xor 84 = 54, and index 7 reuses 84.
          segment[index] = (segment[index].code xor (dataKey xor indexKey)).toChar()
          index++
        } while (index < segment.size)
        // count is never checked, so more segments than the 17 slots would throw
        // ArrayIndexOutOfBoundsException.
        strings[count++] = String(segment).intern()
        position += segmentLength
        if (position < dataLength) {
          // each further segment is prefixed with its length
          segmentLength = data[position].code
          continue
        }
        // After the first data string runs out, the loop restarts once on a second string with
        // segment length 8 and key 31; the secondPart flag stops a third pass.
        if (!secondPart) {
          secondPart = true
          data = ""
          dataLength = data.length
          segmentLength = 8
          position = -1
          dataKey = 31
          continue
        }
        break
      }
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(17)
    }

    /**
     * The slot comes from id xor key xor 0x1806, cut to 16 bits, and must fall in 0..16 or
     * indexing throws. Once a slot is decoded, later calls return the cached string whatever seed
     * they pass. A null encoded entry returns an empty string without caching.
     */
    private fun decryptString(id: Int, seed: Int, key: Int): String {
      val slot = (id xor key xor 0x1806) and 0xffff
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot]?.toCharArray() ?: return ""
        // The low byte of the first encoded char selects a shift from this fixed table; a byte of
        // 255 falls to else and gives 8.
        val shift = when (chars[0].code and 0xff) {
          0 -> 148
          1 -> 186
          2 -> 27
          3 -> 132
          4 -> 152
          5 -> 192
          6 -> 109
          7 -> 181
          8 -> 175
          9 -> 172
          10 -> 43
          11 -> 63
          12 -> 16
          13 -> 113
          14 -> 106
          15 -> 35
          16 -> 182
          17 -> 180
          18 -> 84
          19 -> 130
          20 -> 111
          21 -> 11
          22 -> 220
          23 -> 207
          24 -> 108
          25 -> 122
          26 -> 99
          27 -> 70
          28 -> 244
          29 -> 15
          30 -> 193
          31 -> 247
          32 -> 157
          33 -> 41
          34 -> 114
          35 -> 86
          36 -> 117
          37 -> 158
          38 -> 97
          39 -> 143
          40 -> 48
          41 -> 50
          42 -> 136
          43 -> 22
          44 -> 3
          45 -> 254
          46 -> 140
          47 -> 102
          48 -> 13
          49 -> 189
          50 -> 200
          51 -> 210
          52 -> 19
          53 -> 165
          54 -> 45
          55 -> 176
          56 -> 129
          57 -> 64
          58 -> 88
          59 -> 204
          60 -> 110
          61 -> 71
          62 -> 4
          63 -> 226
          64 -> 141
          65 -> 160
          66 -> 206
          67 -> 161
          68 -> 199
          69 -> 6
          70 -> 51
          71 -> 133
          72 -> 150
          73 -> 169
          74 -> 153
          75 -> 138
          76 -> 225
          77 -> 98
          78 -> 49
          79 -> 24
          80 -> 195
          81 -> 33
          82 -> 53
          83 -> 81
          84 -> 188
          85 -> 118
          86 -> 222
          87 -> 66
          88 -> 167
          89 -> 217
          90 -> 52
          91 -> 183
          92 -> 194
          93 -> 1
          94 -> 103
          95 -> 26
          96 -> 82
          97 -> 31
          98 -> 166
          99 -> 178
          100 -> 179
          101 -> 249
          102 -> 221
          103 -> 55
          104 -> 154
          105 -> 239
          106 -> 61
          107 -> 151
          108 -> 101
          109 -> 9
          110 -> 78
          111 -> 80
          112 -> 75
          113 -> 212
          114 -> 191
          115 -> 241
          116 -> 231
          117 -> 116
          118 -> 115
          119 -> 125
          120 -> 227
          121 -> 197
          122 -> 40
          123 -> 37
          124 -> 168
          125 -> 205
          126 -> 85
          127 -> 145
          128 -> 20
          129 -> 58
          130 -> 240
          131 -> 7
          132 -> 74
          133 -> 119
          134 -> 14
          135 -> 223
          136 -> 23
          137 -> 203
          138 -> 59
          139 -> 30
          140 -> 89
          141 -> 92
          142 -> 29
          143 -> 54
          144 -> 170
          145 -> 236
          146 -> 137
          147 -> 17
          148 -> 100
          149 -> 164
          150 -> 69
          151 -> 2
          152 -> 215
          153 -> 135
          154 -> 83
          155 -> 230
          156 -> 233
          157 -> 173
          158 -> 171
          159 -> 21
          160 -> 5
          161 -> 142
          162 -> 65
          163 -> 72
          164 -> 209
          165 -> 144
          166 -> 159
          167 -> 237
          168 -> 120
          169 -> 104
          170 -> 68
          171 -> 12
          172 -> 235
          173 -> 42
          174 -> 139
          175 -> 149
          176 -> 44
          177 -> 134
          178 -> 251
          179 -> 87
          180 -> 94
          181 -> 202
          182 -> 56
          183 -> 93
          184 -> 107
          185 -> 25
          186 -> 67
          187 -> 60
          188 -> 57
          189 -> 91
          190 -> 177
          191 -> 127
          192 -> 163
          193 -> 234
          194 -> 229
          195 -> 123
          196 -> 39
          197 -> 10
          198 -> 213
          199 -> 0
          200 -> 18
          201 -> 224
          202 -> 208
          203 -> 36
          204 -> 147
          205 -> 255
          206 -> 105
          207 -> 121
          208 -> 126
          209 -> 124
          210 -> 96
          211 -> 79
          212 -> 77
          213 -> 47
          214 -> 216
          215 -> 28
          216 -> 201
          217 -> 232
          218 -> 238
          219 -> 250
          220 -> 90
          221 -> 32
          222 -> 198
          223 -> 243
          224 -> 245
          225 -> 196
          226 -> 242
          227 -> 34
          228 -> 146
          229 -> 155
          230 -> 185
          231 -> 184
          232 -> 46
          233 -> 190
          234 -> 112
          235 -> 62
          236 -> 248
          237 -> 174
          238 -> 214
          239 -> 95
          240 -> 253
          241 -> 38
          242 -> 73
          243 -> 252
          244 -> 246
          245 -> 211
          246 -> 218
          247 -> 131
          248 -> 219
          249 -> 228
          250 -> 156
          251 -> 187
          252 -> 76
          253 -> 162
          254 -> 128
          else -> 8
        }
        // Two byte keys come from seed xor key, minus the shift and wrapped into 0..255. For
        // example, a low byte of 10 with a shift of 43 gives -33, which becomes 223.
        val mixed = seed xor key
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions use separate running keys. After each char is decoded, its key is
        // rotated right by 3 within 8 bits and XORed with that decoded char, so every char depends
        // on all earlier chars of the same parity.
        for (index in chars.indices) {
          if (index % 2 == 0) {
            chars[index] = (chars[index].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[index].code) and 0xff
          }
          else {
            chars[index] = (chars[index].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[index].code) and 0xff
          }
        }
        decryptedStrings[slot] = String(chars).intern()
      }
      return decryptedStrings[slot]!!
    }
  }

  // Assigned by processRequest and read by the three other callbacks; only cancel checks whether
  // it is initialized.
  private lateinit var connection: URLConnection

  // Returns false, so the request is not handled, when opening or writing throws IOException;
  // MalformedURLException is one of these. Otherwise it continues and returns true.
  override fun processRequest(request: CefRequest, callback: CefCallback): Boolean {
    try {
      connection = URL(request.url).openConnection()
      connection.apply {
        // getHeaderMap fills a fresh map, which keeps one value per header name; each entry then
        // becomes a request property.
        HashMap<String, String>().also { request.getHeaderMap(it) }
            .forEach { setRequestProperty(it.key, it.value) }

        // Method, redirect policy and body apply only to HTTP; other URL schemes get just the
        // headers.
        if (this is HttpURLConnection) {
          // Redirects are not followed, so a 3xx status and its Location header reach CEF
          // unchanged.
          instanceFollowRedirects = false
          requestMethod = request.method
          // doOutput must be set before outputStream is requested, and the method must already be
          // set because writing the body opens the connection.
          request.postData.asByteArray()?.let { postData ->
            doOutput = true
            // use closes the buffered stream, which flushes the body.
            outputStream.buffered().use { it.write(postData) }
          }
        }
      }
    } catch (e: IOException) {
      LOG.debug(decryptString(55573680 - (-29409).toChar().code, 55573680 - (-11329).toChar().code,
                              127045188155281L.toInt()) + request.url, e)
      return false
    }

    // Lets CEF go on to call getResponseHeaders.
    callback.Continue()
    return true
  }

  override fun getResponseHeaders(response: CefResponse, responseLength: IntRef, redirectUrl: StringRef) {
    // HttpURLConnection lists its status line under a null key, which is skipped. Repeated values
    // are joined with ", ", and true replaces any existing header.
    connection.headerFields.forEach {
      if (it.key != null) response.setHeaderByName(it.key, it.value.joinToString(), true)
    }

    // An IOException while reading the HTTP code is reported as -1; non-HTTP connections always
    // report 200.
    val status = if (connection is HttpURLConnection) {
      try {
        (connection as HttpURLConnection).responseCode
      } catch (e: IOException) {
        LOG.debug(decryptString(-1168751190 - -28432, -1168751190 - -29478, 129595174464695L.toInt()), e)
        -1
      }
    } else {
      200
    }

    response.status = status
    // Parameters are dropped, so "text/html; charset=UTF-8" becomes "text/html"; with no content
    // type the value is null.
    response.mimeType = connection.contentType?.substringBefore(';')
    // contentLength is -1 when the length is unknown.
    responseLength.set(connection.contentLength)
  }

  // Each call fills dataOut from index 0 with up to bytesToRead bytes.
  override fun readResponse(dataOut: ByteArray, bytesToRead: Int, bytesRead: IntRef, callback: CefCallback): Boolean {
    val bytesReadCount = try {
      connection.getInputStream().read(dataOut, 0, bytesToRead)
    } catch (e: IOException) {
      LOG.debug(decryptString(1606262850 + 27055, 1606262850 + (-25148).toChar().code, 92974763348455L.toInt()), e)
      -1
    }

    // End of stream (-1), a zero-byte read or an IOException all return false, which ends the
    // response; bytesRead is set only for a positive count.
    return (bytesReadCount > 0).also {
      if (it) bytesRead.set(bytesReadCount)
    }
  }

  override fun cancel() {
    // Returns early when processRequest never assigned connection, because reading an unset
    // lateinit field would throw.
    if (!::connection.isInitialized) return
    try {
      connection.getInputStream().close()
    } catch (e: IOException) {
      // ignored
    }
  }
}
