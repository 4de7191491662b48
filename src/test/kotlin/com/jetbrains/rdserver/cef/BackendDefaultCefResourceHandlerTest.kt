/*
 * Tests the default resource handler against a local HTTP server started for each test instance. A
 * request goes through processing, response headers and chunked reads. The checks cover what the
 * handler reports for a POST, a redirect, unreachable URLs and a file URL.
 */
package com.jetbrains.rdserver.cef

import example.CefJbaSshAgentJobs.serve
import example.CefJbaSshAgentJobs.startLocalServer
import java.io.File
import java.net.ServerSocket
import org.cef.callback.CefCallback
import org.cef.misc.IntRef
import org.cef.misc.StringRef
import org.cef.network.ExampleCefPostData
import org.cef.network.ExampleCefPostDataBytes
import org.cef.network.ExampleCefRequest
import org.cef.network.ExampleCefResponse
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class BackendDefaultCefResourceHandlerTest {
  private val server = startLocalServer()
  private val base = "http://127.0.0.1:${server.address.port}"

  @AfterEach
  fun stop() {
    server.stop(0)
  }

  /**
   * Every request carries the header X-Test: 7, which the echo endpoint repeats in its body; a
   * body, when given, is sent as a single bytes element.
   */
  private fun request(url: String, method: String = "GET", body: String? = null) =
    ExampleCefRequest(url, method, mapOf("X-Test" to "7"), body?.let { ExampleCefPostData(listOf(ExampleCefPostDataBytes(it.toByteArray()))) })

  @Test
  fun `a POST request is served with headers, status, mime type, length and the body in chunks`() {
    val served = serve(BackendDefaultCefResourceHandler(), request("$base/echo", "POST", "some body"))
    assertTrue(served.opened && served.continued)
    assertEquals(200, served.response.status)
    assertEquals("text/plain", served.response.mimeType)
    assertEquals("yes", served.response.getHeaderByName("X-Echo"))
    assertEquals("POST 7 some body", served.chunks.joinToString(""))
    // The body "POST 7 some body" is 16 characters, read as two chunks of 8.
    assertEquals(16, served.length)
    assertEquals(listOf(8, 8), served.chunks.map { it.length })
  }

  @Test
  fun `a redirect is answered as it is, not followed`() {
    val served = serve(BackendDefaultCefResourceHandler(), request("$base/moved"))
    assertEquals(302, served.response.status)
    // The Location header comes back as the server sent it, which shows the handler did not follow
    // the redirect.
    assertEquals("/echo", served.response.getHeaderByName("Location"))
  }

  @Test
  fun `a URL that cannot be opened or reached is refused or answers no status and no body`() {
    assertFalse(serve(BackendDefaultCefResourceHandler(), request("nosuchscheme://backend/x")).opened)
    // Binding port 0 and then closing the socket gives a loopback port with nothing listening on
    // it.
    val closedPort = ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()).use { it.localPort }
    // A POST to the closed port already fails at processing, while a GET still opens and only
    // later reports no status (-1) and no body.
    assertFalse(serve(BackendDefaultCefResourceHandler(), request("http://127.0.0.1:$closedPort/echo", "POST", "x")).opened)
    val get = serve(BackendDefaultCefResourceHandler(), request("http://127.0.0.1:$closedPort/echo"))
    assertEquals(-1, get.response.status)
    assertEquals(emptyList<String>(), get.chunks)
  }

  @Test
  fun `a non-HTTP URL answers 200 and cancel closes its stream`(@TempDir dir: File) {
    val file = File(dir, "page.txt").apply { writeText("from the backend machine") }
    val handler = BackendDefaultCefResourceHandler()
    val callback = object : CefCallback {
      override fun Continue() {}
      override fun cancel() {}
    }
    assertTrue(handler.processRequest(request(file.toURI().toString()), callback))
    val response = ExampleCefResponse()
    val length = IntRef()
    handler.getResponseHeaders(response, length, StringRef())
    assertEquals(200, response.status)
    assertEquals("text/plain", response.mimeType)
    // The file's 24 characters give the length, and a read into a 4-byte buffer succeeds.
    assertEquals(24, length.get())
    val buffer = ByteArray(4)
    val read = IntRef()
    assertTrue(handler.readResponse(buffer, 4, read, callback))
    // After cancel the stream is closed, so a further read reports false.
    handler.cancel()
    assertFalse(handler.readResponse(buffer, 4, read, callback))
  }
}
