/*
 * Agent IPC over a Unix domain socket whose key is the socket file path. open binds the server
 * channel to that path. accept waits for one connection and keeps it as the current client, whose
 * peer credentials name the requester. close shuts the server and the current client, and cleanup
 * deletes the socket file.
 */
package com.jetbrains.rdserver.sshAgentProxy

import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.channels.Channels
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.nio.file.Path
import jdk.net.ExtendedSocketOptions

class UnixDomainSocketAgentIpcFactory : SshAgentIpcFactory {
  override fun exists(key: String): Boolean = Files.exists(Path.of(key))

  // the directory is readable by the current user only, so is the socket in it
  override fun generateKey(): String = Files.createTempDirectory("ssh-agent").resolve("agent.sock").toString()

  override fun create(key: String): SshAgentIpc = UnixDomainSocketAgentIpc(key)
}

private class UnixDomainSocketAgentIpc(override val key: String) : SshAgentIpc {
  private val path = Path.of(key)
  /**
   * Opened at construction, so isOpen is already true before open binds it, and false after close.
   */
  private val server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)

  @Volatile
  private var client: SocketChannel? = null

  override val isOpen: Boolean
    get() = server.isOpen

  override fun open() {
    server.bind(UnixDomainSocketAddress.of(path))
  }

  override fun accept(): SshAgentIpc.Streams {
    val channel = server.accept()
    client = channel
    return object : SshAgentIpc.Streams {
      override val inputStream = Channels.newInputStream(channel)
      override val outputStream = Channels.newOutputStream(channel)

      override fun close() {
        client = null
        channel.close()
      }
    }
  }

  /**
   * The peer's user name from SO_PEERCRED, or null when no client is connected or the option can't
   * be read.
   */
  override fun getRequesterProcessInfo(): String? =
    client?.let { runCatching { it.getOption(ExtendedSocketOptions.SO_PEERCRED).user().name }.getOrNull() }

  override fun close() {
    server.close()
    client?.close()
  }

  override fun cleanup() {
    Files.deleteIfExists(path)
  }
}
