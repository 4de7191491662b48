/*
 * Tests that a client's RdRefreshRequest reaches the save-and-sync handler as one scheduled
 * refresh. sendRefresh() reads the handler's refresh counter, sends the request over the protocol,
 * and returns how much the counter grew. cleanUp disconnects the client and turns sync on frame
 * activation back on, since one test switches it off.
 */
package com.jetbrains.rdserver.document

import com.intellij.ide.GeneralSettings
import com.intellij.ide.SaveAndSyncHandler
import com.jetbrains.rd.ide.model.RdRefreshRequest
import com.jetbrains.rd.ide.model.clientRequestsModel
import com.jetbrains.rdserver.requests.BackendRdRequestProcessor
import com.jetbrains.rdserver.requests.RequestExecutionContext
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import testHost.TestHost

class RefreshRequestTest {
  private val client = TestHost.connect()
  /**
   * The counter is not reset between tests, so each test compares only before-and-after
   * differences.
   */
  private val refreshes = SaveAndSyncHandler.getInstance().scheduledRefreshes

  @AfterEach
  fun cleanUp() {
    client.disconnect()
    GeneralSettings.getInstance().isSyncOnFrameActivation = true
  }

  private fun sendRefresh(): Int {
    val before = refreshes.get()
    runBlocking { client.protocol.clientRequestsModel.request.startSuspending(RdRefreshRequest()) }
    return refreshes.get() - before
  }

  @Test
  fun `a client's refresh request schedules a refresh`() {
    assertEquals(1, sendRefresh())
  }

  @Test
  fun `no refresh is scheduled when sync on activation is off, nor for a request no processor takes`() {
    GeneralSettings.getInstance().isSyncOnFrameActivation = false
    assertEquals(0, sendRefresh())
    // Turned back on, so the next request can fail to schedule only because no processor takes it.
    GeneralSettings.getInstance().isSyncOnFrameActivation = true
    val before = refreshes.get()
    // A plain string that no processor takes, so the count must not change.
    runBlocking { client.protocol.clientRequestsModel.request.startSuspending("not a request") }
    assertEquals(before, refreshes.get())
  }

  @Test
  fun `a refresh request made while a client's action updates is scheduled in a running application`() {
    val before = refreshes.get()
    runBlocking {
      // Dispatches the request directly while action timestamps are in the coroutine context. One
      // refresh is still expected.
      withContext(BackendDocumentHost.ActionTimestamps(emptyArray())) {
        BackendRdRequestProcessor.dispatch(RequestExecutionContext(client.session!!), RdRefreshRequest())
      }
    }
    assertEquals(before + 1, refreshes.get())
  }
}
