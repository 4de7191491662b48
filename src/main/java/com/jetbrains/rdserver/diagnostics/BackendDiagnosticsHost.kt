/*
 * Handles diagnostics over the session's diagnosticsModel. The backend answers the client's
 * requests for backend logs and fingerprints, asks the client for its own logs, and sends or
 * fetches files. The handlers are installed when the service is first created, which the listener
 * triggers as each session starts. The coroutine scope that serves log requests is cancelled when
 * the service lifetime ends.
 */
package com.jetbrains.rdserver.diagnostics

import com.intellij.codeWithMe.asContextElement
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSessionListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.util.io.Compressor
import com.jetbrains.codeWithMe.model.FileTransmission
import com.jetbrains.codeWithMe.model.LogFileData
import com.jetbrains.codeWithMe.model.diagnosticsModel
import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.ide.model.FileTransmissionRequest
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rdserver.core.protocol
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.io.File
import java.util.concurrent.CompletableFuture

class BackendDiagnosticsHost(private val session: ClientAppSession) : LifetimedService() {
  private val scope = CoroutineScope(SupervisorJob())
  private val model = session.protocol.diagnosticsModel

  init {
    // Cancelling the scope stops any log collection still running, so its task is not set
    // afterwards.
    serviceLifetime.onTermination { scope.cancel() }
    // The handler returns the task at once and fills it from a coroutine, so the protocol handler
    // does not block; the coroutine runs under the session's client id.
    model.getBackendLogs.set { _, projectId ->
      RdTask<LogFileData?>().also { task ->
        scope.launch(session.clientId.asContextElement()) { task.set(getLogsFromBackend(projectId, session)) }
      }
    }
    model.getFingerprints.set { _ -> getFingerprints() }
  }

  suspend fun getLog(): FileTransmissionRequest? = model.collectClientLogs.startSuspending(Unit)

  fun sendFileAsync(file: File, request: FileTransmissionRequest): CompletableFuture<Unit> =
    CompletableFuture.supplyAsync { model.sendFile.fire(FileTransmission(request, file.readBytes())) }

  companion object {
    fun getInstance(session: ClientAppSession): BackendDiagnosticsHost = session.getService(BackendDiagnosticsHost::class.java)
  }
}

// When a client's session starts: answers its requests for the backend's logs and fingerprints.
internal class BackendDiagnosticsSessionListener : ClientSessionListener {
  override fun sessionStarted(session: ClientAppSession) {
    // Getting the service is enough, because its init block installs the handlers.
    BackendDiagnosticsHost.getInstance(session)
  }
}

fun transmissionHost(session: ClientAppSession): BackendDiagnosticsHost = BackendDiagnosticsHost.getInstance(session)

suspend fun sendLogRequest(request: FileTransmissionRequest, name: String, session: ClientAppSession): File {
  val content = session.protocol.diagnosticsModel.requestFile.startSuspending(request.uuid)
  // The temp file takes the sanitized name as its prefix and ".zip" as its suffix, and is deleted
  // when the JVM exits.
  return FileUtil.createTempFile(FileUtil.sanitizeFileName(name), ".zip", true).apply { writeBytes(content) }
}

@Suppress("UNUSED_PARAMETER")
fun collectLocalLogs(project: Project?, zip: Compressor.Zip) {
  // Adds only the regular files at the top of the log directory, sorted by name; nothing is added
  // when the directory cannot be listed.
  File(PathManager.getLogPath()).listFiles()?.filter { it.isFile }?.sortedBy { it.name }?.forEach { zip.addFile(it.name, it) }
}
