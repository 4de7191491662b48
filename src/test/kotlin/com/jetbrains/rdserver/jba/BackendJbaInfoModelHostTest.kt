package com.jetbrains.rdserver.jba

import com.intellij.ide.gdpr.Version
import com.intellij.openapi.components.service
import com.intellij.ui.JBAccountInfoService
import com.intellij.ui.JBAccountInfoService.LicenseListResult.RequestFailed
import com.jetbrains.rd.ide.model.jbaInfoModel
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertSame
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
    assertSame(host, BackendJbaInfoModelHost.getInstance(client.session!!))
    val users = ArrayList<String?>()
    host.userData.advise(client.lifetime) { users.add(it?.loginName) }
    assertInstanceOf(JBAccountInfoService.LoginResult.LoginSuccessful::class.java, host.performLogin(JBAccountInfoService.LoginMode.WEB, null))
    assertEquals(client.protocol.jbaInfoModel.jbaAuthData.value!!.idToken, host.idToken.value)
    assertNotNull(host.idToken.value)
    client.protocol.jbaInfoModel.jbaAuthData.value = null
    assertEquals(listOf(null, "controller", null), users)
    assertEquals(null, host.idToken.value)
  }

  @Test
  fun `calls send their params and convert the client's replies`(): Unit = runBlocking {
    assertEquals(client.accountUrl, host.getServiceConfiguration().accountUrl)
    assertSame(JBAccountInfoService.AgreementAcceptanceResult.Success, host.recordAgreementAcceptance("XX", "eula", Version(2, 1)))
    assertEquals(listOf("XX eula 2.1"), client.acceptedAgreements)
    client.signInAllowed = false
    val login = host.performLogin(JBAccountInfoService.LoginMode.TOKEN, "provider")
    assertEquals("sign-in refused by controller", (login as JBAccountInfoService.LoginResult.LoginFailed).errorMessage)
    assertEquals(null, host.userData.value)
  }

  @Test
  fun `licence calls are refused`(): Unit = runBlocking {
    assertEquals("licence server refused XX", (host.getAvailableLicenses("XX") as RequestFailed).errorMessage)
    assertEquals("licence server refused a trial of XX with consent [a, b]", (host.issueTrialLicense("XX", listOf("a", "b")) as RequestFailed).errorMessage)
    assertEquals("licence server refused a trial of XX", (host.dryRunIssueTrialLicense("XX") as RequestFailed).errorMessage)
  }
}
