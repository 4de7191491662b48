/*
 * Tests the session's BackendJbaInfoModelHost, whose user data and id token follow the auth data
 * on the client's protocol. Each test instance connects a client and disconnects it after the
 * test.
 */
package com.jetbrains.rdserver.jba

import com.intellij.openapi.components.service
import com.intellij.ui.JBAccountInfoService
import com.intellij.ui.JBAccountInfoService.LicenseListResult.RequestFailed
import com.jetbrains.rd.ide.model.jbaInfoModel
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Test
import testHost.TestHost

class BackendJbaInfoModelHostTest {
  private val client = TestHost.connect()
  private val host: BackendJbaInfoModelHost = client.session!!.service()

  @AfterEach
  fun disconnect() {
    client.disconnect()
  }

  @Test
  fun `user data and id token follow the client's auth data`(): Unit = runBlocking {
    val users = ArrayList<String?>()
    // Records the login name of every userData value, starting with the current one, which is null
    // before login.
    host.userData.advise(client.lifetime) { users.add(it?.loginName) }
    assertInstanceOf(JBAccountInfoService.LoginResult.LoginSuccessful::class.java, host.performLogin(JBAccountInfoService.LoginMode.WEB, null))
    // The host's id token mirrors the token in the client's auth data.
    assertEquals(client.protocol.jbaInfoModel.jbaAuthData.value!!.idToken, host.idToken.value)
    assertNotNull(host.idToken.value)
    // Clearing the auth data on the client clears both the user data and the id token.
    client.protocol.jbaInfoModel.jbaAuthData.value = null
    assertEquals(listOf(null, "controller", null), users)
    assertEquals(null, host.idToken.value)
  }

  @Test
  fun `licence calls are refused`(): Unit = runBlocking {
    // The licence list call gives RequestFailed rather than licences.
    assertInstanceOf(RequestFailed::class.java, host.getAvailableLicenses("XX"))
  }
}
