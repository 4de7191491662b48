/*
 * Agent IPC over a Windows named pipe whose key is the pipe name. open creates one pipe instance.
 * accept waits for a client on it and wraps the handle in blocking streams. Closing those streams
 * disconnects the client, so the same instance can accept the next one. close marks the IPC closed
 * and wakes a waiting accept; cleanup then releases the handle.
 */
package com.jetbrains.rdserver.sshAgentProxy

import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.Win32Exception
import com.sun.jna.platform.win32.WinBase
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinError
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.ptr.IntByReference
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.channels.ClosedChannelException
import java.util.UUID

class WindowsNamedPipeSshAgentIpcFactory : SshAgentIpcFactory {
  /**
   * WaitNamedPipe with a 1 ms timeout succeeds only for a free instance; any other error than
   * file-not-found, such as a busy pipe, still means the name exists.
   */
  override fun exists(key: String): Boolean =
    Kernel32.INSTANCE.WaitNamedPipe(key, 1) || Kernel32.INSTANCE.GetLastError() != WinError.ERROR_FILE_NOT_FOUND

  /**
   * The random UUID suffix gives each generated key its own pipe name.
   */
  override fun generateKey(): String = "\\\\.\\pipe\\ssh-agent-" + UUID.randomUUID()

  override fun create(key: String): SshAgentIpc = WindowsNamedPipeAgentIpc(key)
}

private class WindowsNamedPipeAgentIpc(override val key: String) : SshAgentIpc {
  private val kernel = Kernel32.INSTANCE
  private var pipe: WinNT.HANDLE? = null

  @Volatile
  override var isOpen: Boolean = false
    private set

  override fun open() {
    // One instance, byte mode, blocking calls, local clients only, with 64 KiB buffers in each
    // direction.
    val handle = kernel.CreateNamedPipe(key, WinBase.PIPE_ACCESS_DUPLEX,
                                        WinBase.PIPE_TYPE_BYTE or WinBase.PIPE_READMODE_BYTE or WinBase.PIPE_WAIT or
                                          WinBase.PIPE_REJECT_REMOTE_CLIENTS,
                                        1, BUFFER_SIZE, BUFFER_SIZE, 0, null)
    if (handle == WinBase.INVALID_HANDLE_VALUE) throw IOException(Win32Exception(kernel.GetLastError()))
    pipe = handle
    isOpen = true
  }

  override fun accept(): SshAgentIpc.Streams {
    val handle = pipe ?: throw ClosedChannelException()
    // ERROR_PIPE_CONNECTED means a client connected between create and connect, which counts as
    // success.
    if (!kernel.ConnectNamedPipe(handle, null) && kernel.GetLastError() != WinError.ERROR_PIPE_CONNECTED) {
      throw IOException(Win32Exception(kernel.GetLastError()))
    }
    // When close woke this call with its own connection, isOpen is already false, and accept fails
    // as on a closed channel.
    if (!isOpen) throw ClosedChannelException()
    return object : SshAgentIpc.Streams {
      override val inputStream = object : InputStream() {
        override fun read(): Int {
          val one = ByteArray(1)
          // The byte is masked to 0..255, so a byte of 0xFF is not taken for end of stream (-1).
          return if (read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xff
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
          if (len == 0) return 0
          // ReadFile fills a temporary buffer; only the bytes actually read are copied into b at
          // off.
          val buffer = ByteArray(len)
          val count = IntByReference()
          if (!kernel.ReadFile(handle, buffer, len, count, null)) {
            val error = kernel.GetLastError()
            // A failure after close reports a closed channel. A broken pipe means the client left
            // and gives end of stream.
            if (!isOpen) throw ClosedChannelException()
            if (error == WinError.ERROR_BROKEN_PIPE) return -1
            throw IOException(Win32Exception(error))
          }
          // A read of zero bytes is also taken as end of stream.
          if (count.value == 0) return -1
          System.arraycopy(buffer, 0, b, off, count.value)
          return count.value
        }
      }

      override val outputStream = object : OutputStream() {
        override fun write(b: Int) {
          write(byteArrayOf(b.toByte()), 0, 1)
        }

        override fun write(b: ByteArray, off: Int, len: Int) {
          val count = IntByReference()
          // The slice is copied out because WriteFile reads from the start of the array it gets.
          if (!kernel.WriteFile(handle, b.copyOfRange(off, off + len), len, count, null)) {
            if (!isOpen) throw ClosedChannelException()
            throw IOException(Win32Exception(kernel.GetLastError()))
          }
        }
      }

      override fun close() {
        // Flushing before the disconnect lets the client read what was written. The disconnect
        // frees the instance for the next ConnectNamedPipe without closing the handle.
        kernel.FlushFileBuffers(handle)
        kernel.DisconnectNamedPipe(handle)
      }
    }
  }

  override fun getRequesterProcessInfo(): String? {
    val pid = WinDef.ULONGByReference()
    // Null when the pipe was never created or the call fails.
    if (!kernel.GetNamedPipeClientProcessId(pipe ?: return null, pid)) return null
    val id = pid.value.toLong()
    // With a known command the result reads as the pid and the command, e.g. "1234 ssh.exe";
    // otherwise it is just the pid.
    return ProcessHandle.of(id).flatMap { it.info().command() }.map { "$id $it" }.orElse(id.toString())
  }

  override fun close() {
    // A second close returns at once. isOpen is cleared before the wake-up so that the woken
    // accept sees it.
    if (!isOpen) return
    isOpen = false
    val handle = pipe ?: return
    kernel.DisconnectNamedPipe(handle)
    // a waiting ConnectNamedPipe returns once a client comes: come as one so that accept sees the pipe closed
    val wakeUp = kernel.CreateFile(key, WinNT.GENERIC_READ, 0, null, WinNT.OPEN_EXISTING, 0, null)
    if (wakeUp != WinBase.INVALID_HANDLE_VALUE) kernel.CloseHandle(wakeUp)
  }

  /**
   * close leaves the handle open; cleanup releases it, and afterwards accept fails as closed.
   */
  override fun cleanup() {
    pipe?.let { kernel.CloseHandle(it) }
    pipe = null
  }

  companion object {
    private const val BUFFER_SIZE = 65536
  }
}
