/*
 * Checks that an SSH agent forwarder, started on the test host's protocol, serves agent requests
 * over a Unix domain socket. It lists the client's public key, signs with it, answers an unknown
 * key or an extension request with failure, and manages its socket path. Each test starts a
 * forwarder through startForwarder, builds requests with message and sends them with ask. It then
 * reads the reply fields in the order the agent wire format lays them out. All forwarders share
 * one nested lifetime, so terminating it stops every forwarder the test created.
 */
package com.jetbrains.rdserver.sshAgentProxy

import com.jetbrains.rd.platform.codeWithMe.sshAgentProxy.SshAgentConnection
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.net.UnixDomainSocketAddress
import java.nio.channels.Channels
import java.nio.channels.SocketChannel
import java.security.Signature
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import testHost.TestHost

class SshAgentForwarderTest {
  /**
   * Each test instance connects its own client, and disconnect tears that client down after each
   * test.
   */
  private val client = TestHost.connect()
  /**
   * Every forwarder made in a test hangs off this one lifetime, so terminating it ends all of them
   * together.
   */
  private val lifetime = client.lifetime.createNested()

  @AfterEach
  fun disconnect() {
    client.disconnect()
  }

  /**
   * Blocks until start returns, so ipcKey can be read right away. keyToReuse is a socket path to
   * try; if it is taken, the forwarder ends up on another path.
   */
  private fun startForwarder(keyToReuse: String? = null) =
    SshAgentForwarder(lifetime, SshAgentConnection(client.protocol), keyToReuse).also { runBlocking { it.start() } }

  /**
   * Builds an agent message body with big-endian DataOutputStream writes. A Byte becomes one byte
   * and an Int four bytes; a ByteArray becomes a four-byte length followed by its bytes. Any other
   * type is skipped silently. For example, message(11.toByte()) yields the single byte 11.
   */
  private fun message(vararg parts: Any): ByteArray = ByteArrayOutputStream().also { bytes ->
    DataOutputStream(bytes).use { out ->
      parts.forEach {
        when (it) {
          is Byte -> out.writeByte(it.toInt())
          is Int -> out.writeInt(it)
          is ByteArray -> out.writeInt(it.size).also { _ -> out.write(it) }
        }
      }
    }
  }.toByteArray()

  /**
   * Opens a fresh connection for each request, writes one length-prefixed frame and reads one
   * length-prefixed reply. The reply body is copied out before the channel closes at the end of
   * use, so the returned stream stays readable.
   */
  private fun ask(socket: String, request: ByteArray): DataInputStream =
    SocketChannel.open(UnixDomainSocketAddress.of(socket)).use { channel ->
      DataOutputStream(Channels.newOutputStream(channel)).run { writeInt(request.size); write(request); flush() }
      val input = DataInputStream(Channels.newInputStream(channel))
      DataInputStream(input.readNBytes(input.readInt()).inputStream())
    }

  /**
   * Reads a length-prefixed string field as raw bytes, without decoding it.
   */
  private fun DataInputStream.readString(): ByteArray = readNBytes(readInt())

  @Test
  fun `the agent lists and signs with the client's key over the socket`() {
    val socket = startForwarder().ipcKey
    // The identities request is type 11. The reply must be type 12, then a key count, then a blob
    // and a comment for each key.
    val identities = ask(socket, message(11.toByte()))
    assertEquals(12, identities.readByte().toInt())
    assertEquals(1, identities.readInt())
    assertArrayEquals(client.sshPublicKeyBlob, identities.readString())
    assertEquals("controller@thin-client", identities.readString().decodeToString())

    val data = "session to sign".toByteArray()
    // A sign request is type 13, the key blob, the data, and a trailing zero Int that fills the
    // flags field.
    val signed = ask(socket, message(13.toByte(), client.sshPublicKeyBlob, data, 0))
    assertEquals(14, signed.readByte().toInt())
    // The signature blob is itself two strings: the algorithm name, then the raw signature bytes
    // checked below.
    val signature = DataInputStream(signed.readString().inputStream())
    assertEquals("ssh-ed25519", signature.readString().decodeToString())
    val verifier = Signature.getInstance("Ed25519").apply { initVerify(client.sshKeyPair.public); update(data) }
    assertTrue(verifier.verify(signature.readString()))
  }

  @Test
  fun `a sign request for an unknown key and an extension request get failure`() {
    val socket = startForwarder().ipcKey
    // Type 5 is the failure reply. Both the bogus key blob and the type 27 extension request must
    // get it.
    assertEquals(5, ask(socket, message(13.toByte(), "not a key".toByteArray(), "data".toByteArray(), 0)).readByte().toInt())
    assertEquals(5, ask(socket, message(27.toByte(), "query".toByteArray())).readByte().toInt())
  }

  @Test
  fun `a free given key is reused, a taken one is not, an unusable one fails the start, and the socket goes away with the lifetime`(@TempDir dir: File) {
    val free = File(dir, "agent.sock").path
    val forwarder = startForwarder(free)
    assertEquals(free, forwarder.ipcKey)
    // Asks for the same path while the first forwarder still holds it, so the second forwarder
    // must pick another socket.
    val other = startForwarder(free)
    assertNotEquals(free, other.ipcKey)
    // The parent directory does not exist, so binding fails. The timeout turns a hang into a test
    // failure instead of a stuck run.
    val unusable = SshAgentForwarder(lifetime, SshAgentConnection(client.protocol), File(dir, "missing/agent.sock").path)
    assertThrows(IOException::class.java) { runBlocking { withTimeout(5000) { unusable.start() } } }
    // Terminating the shared lifetime must stop both forwarders and delete both socket files.
    lifetime.terminate()
    forwarder.waitFor(5000)
    other.waitFor(5000)
    assertFalse(forwarder.isAlive() || other.isAlive())
    assertFalse(File(free).exists() || File(other.ipcKey).exists())
  }
}
