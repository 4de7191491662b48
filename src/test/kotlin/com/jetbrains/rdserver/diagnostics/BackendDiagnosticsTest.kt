/*
 * Tests the diagnostics model call that sends a client one zip of backend logs. join() connects a
 * client of the given kind, optionally with no logs, opens the shared project and records the
 * client. tearDown then disconnects every recorded client and resets the dialog answer to OK.
 * requestLogs() asks for the logs of the project's rd id. zipEntries() waits up to ten seconds for
 * the file announced by the uuid and lists its entry names.
 */
package com.jetbrains.rdserver.diagnostics

import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.ui.Messages
import com.jetbrains.codeWithMe.model.LogFileData
import com.jetbrains.codeWithMe.model.diagnosticsModel
import com.jetbrains.rd.platform.getOrCreateRdProjectId
import com.jetbrains.thinclient.ThinClient
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import testHost.TestHost
import java.util.concurrent.TimeUnit
import java.util.zip.ZipInputStream

class BackendDiagnosticsTest {
  private val clients = ArrayList<ThinClient>()

  private fun join(kind: ClientKind, hasLogs: Boolean = true) = TestHost.connect(kind).also {
    clients.add(it)
    if (!hasLogs) it.logs = null
    it.openProject(TestHost.project)
  }

  private fun requestLogs(client: ThinClient): LogFileData? =
    runBlocking { client.protocol.diagnosticsModel.getBackendLogs.startSuspending(TestHost.project.getOrCreateRdProjectId()) }

  private fun zipEntries(client: ThinClient, data: LogFileData): List<String> {
    val zip = ZipInputStream(client.receivedFile(data.uuid).get(10, TimeUnit.SECONDS).inputStream())
    // generateSequence stops at the first null, which comes when nextEntry has no more entries.
    return generateSequence { zip.nextEntry?.name }.toList()
  }

  @AfterEach
  fun tearDown() {
    clients.forEach { it.disconnect() }
    Messages.userAnswer = Messages.OK
  }

  @Test
  fun `a client gets one zip of the backend logs and each other client's logs, after consent`() {
    val requester = join(ClientKind.CONTROLLER)
    join(ClientKind.GUEST)
    val asked = Messages.shownMessages.size
    // The controller's request shows one consent dialog. The zip holds the backend log plus the
    // guest's log, under a folder named after its kind.
    val data = requestLogs(requester)!!
    assertEquals(asked + 1, Messages.shownMessages.size)
    assertEquals(listOf("idea.log", "guest/thinClient.log"), zipEntries(requester, data))
    assertEquals(1, runBlocking { requester.protocol.diagnosticsModel.getFingerprints.startSuspending(Unit) }.fingerprints.size)
  }

  @Test
  fun `refused consent sends nothing, an owner is not asked, a client without logs is left out`() {
    val requester = join(ClientKind.CONTROLLER)
    val owner = join(ClientKind.OWNER)
    join(ClientKind.GUEST, hasLogs = false)
    // CANCEL refuses consent, so the request returns null.
    Messages.userAnswer = Messages.CANCEL
    assertNull(requestLogs(requester))
    val asked = Messages.shownMessages.size
    // The owner is not asked, as the unchanged message count shows. The guest without logs is
    // missing from the zip, while the controller's log is present.
    val data = requestLogs(owner)!!
    assertEquals(asked, Messages.shownMessages.size)
    assertEquals(listOf("idea.log", "controller/thinClient.log"), zipEntries(owner, data))
  }
}
