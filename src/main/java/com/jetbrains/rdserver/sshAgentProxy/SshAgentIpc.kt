package com.jetbrains.rdserver.sshAgentProxy

import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * A key names the endpoint: a socket path on Unix, a pipe name on Windows.
 */
interface SshAgentIpcFactory {
  fun exists(key: String): Boolean

  fun generateKey(): String

  /**
   * Only builds the endpoint. It starts listening once open is called.
   */
  fun create(key: String): SshAgentIpc
}

/**
 * The local end the ssh processes of the backend connect to; it serves one connection at a time
 */
interface SshAgentIpc {
  val key: String

  val isOpen: Boolean

  @Throws(IOException::class)
  fun open()

  @Throws(IOException::class)
  fun accept(): Streams

  fun getRequesterProcessInfo(): String?

  @Throws(IOException::class)
  fun close()

  @Throws(IOException::class)
  fun cleanup()

  interface Streams : Closeable {
    val inputStream: InputStream
    val outputStream: OutputStream
  }
}
