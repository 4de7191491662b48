/*
 * Exercises the port forwarding manager on the EDT with one connected client per test. It covers
 * creating, listing, filtering and removing ports, the results for clashes and bad numbers, and
 * reverse ports that need the controller's consent. It also covers the forward-and-open action and
 * the filter that sorts ports by backend and frontend side. cleanUp removes every port,
 * disconnects the client and turns forwarding back on, so ports left behind or a disabled manager
 * do not carry into the next test.
 */
package com.jetbrains.rdserver.portForwarding

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.SimpleDataContext
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ClientPortAttributes
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortAlreadyForwardedException
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingDataKeys
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingResult
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortPresentation
import com.jetbrains.rd.platform.codeWithMe.portForwarding.Suggestion
import com.jetbrains.rdserver.portForwarding.internal.ForwardedPortImpl
import com.jetbrains.rdserver.portForwarding.internal.ForwardedPortsFilter
import com.jetbrains.rdserver.portForwarding.internal.PortForwardingManagerImpl
import com.jetbrains.rdserver.portForwarding.internal.configuration.PerClientTcpForwardingConfigurationImpl
import com.jetbrains.rdserver.portForwarding.internal.configuration.PerClientTcpReversedForwardingConfigurationImpl
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import testHost.TestHost
import testHost.TestHost.onEdt

class PortForwardingTest {
  /**
   * Plain direct TCP forwarding, reused wherever the kind of port does not matter.
   */
  private val direct = PortConfiguration.TcpForwarding(PortDirectionType.DIRECT)
  private val manager get() = PortForwardingManager.getInstance()
  /**
   * Created with each test instance, so every test has its own connected client to ask about
   * reverse ports and to open URLs in.
   */
  private val clients = listOf(TestHost.connect())

  @AfterEach
  fun cleanUp() {
    // Removal runs on the EDT like every other manager call here.
    onEdt { manager.getPorts().forEach { manager.removePort(it) } }
    clients.forEach { it.disconnect() }
    (manager as PortForwardingManagerImpl).portForwardingEnabled.value = true
  }

  @Test
  fun `ports are forwarded, listed by label also in strict mode, and removed through the manager`(): Unit = onEdt {
    val web = manager.tryCreatePort(8080, direct, PortPresentation("web"), setOf("web")) as PortForwardingResult.Success
    val perClient = manager.tryCreatePort(8081, PerClientTcpForwardingConfigurationImpl(ClientPortAttributes(18081)), PortPresentation())
    // The per-client port keeps 8081 as its target and 18081 as the client-side counterpart.
    assertEquals(18081, (perClient as PortForwardingResult.Success).port.counterpartPortNumber)
    assertInstanceOf(PortForwardingResult.Success::class.java, manager.tryCreatePort(9000, PortConfiguration.UrlExposure("https://x.test"), PortPresentation()))
    // Ports are listed in creation order, with the URL exposure included.
    assertEquals(listOf(8080, 8081, 9000), manager.getPorts().map { it.targetPortNumber })
    assertEquals(listOf(8080), manager.getPorts("web").map { it.targetPortNumber })
    PortForwardingManagerImpl.setStrictMode(true)
    // Strict mode must not change the label lookup, and the finally block turns it off so later
    // tests run in normal mode.
    try { assertEquals(listOf(8080), manager.getPorts("web").map { it.targetPortNumber }) } finally { PortForwardingManagerImpl.setStrictMode(false) }
    assertEquals(listOf(8081), @Suppress("DEPRECATION") manager.getPorts(8081).map { it.targetPortNumber })

    // A second port on 8080 is refused as a result, and 70000 lies past the TCP maximum of 65535.
    assertInstanceOf(PortForwardingResult.PortAlreadyForwarded::class.java, manager.tryCreatePort(8080, direct, PortPresentation()))
    assertInstanceOf(PortForwardingResult.PortOutOfValidRange::class.java, manager.tryCreatePort(70000, direct, PortPresentation()))
    // The deprecated createPort throws instead, and the exception carries the port that already
    // holds 8080.
    val thrown = assertThrows(PortAlreadyForwardedException::class.java) { @Suppress("DEPRECATION") manager.createPort(8080, direct) }
    assertEquals(web.port, thrown.existingPort)

    val port = web.port
    // Removal succeeds once, invalidates the port, and then returns false for the port that is
    // already gone.
    assertTrue(manager.removePort(port))
    assertFalse(port.isValid)
    assertFalse(manager.removePort(port))
    assertEquals(listOf(8081, 9000), manager.getPorts().map { it.targetPortNumber })
  }

  @Test
  fun `nothing is forwarded while forwarding is disabled`(): Unit = onEdt {
    (manager as PortForwardingManagerImpl).portForwardingEnabled.value = false
    // With forwarding disabled, creating a port throws instead of returning a failure result.
    assertThrows(IllegalArgumentException::class.java) { manager.tryCreatePort(8080, direct, PortPresentation()) }
    assertTrue(manager.getPorts().isEmpty())
  }

  @Test
  fun `reverse forwarding asks the controller client`() {
    val reversed = PerClientTcpReversedForwardingConfigurationImpl(ClientPortAttributes(5432))
    assertInstanceOf(PortForwardingResult.Success::class.java, onEdt { manager.tryCreateReversePort(15432, reversed, PortPresentation()) })
    // The client now refuses reverse forwarding, which gives a declined result.
    clients.single().acceptsReverseForwarding = false
    assertInstanceOf(PortForwardingResult.DeclinedByUsers::class.java, onEdt { manager.tryCreateReversePort(15433, reversed, PortPresentation()) })
    clients.single().disconnect()
    // With no client connected there is nobody to ask, so the call throws.
    assertThrows(IllegalStateException::class.java) { onEdt { manager.tryCreateReversePort(15434, reversed, PortPresentation()) } }
    // Declined and failed requests leave no port behind, so only 15432 remains.
    assertEquals(listOf(15432), onEdt { manager.getPorts().map { it.targetPortNumber } })
  }

  @Test
  fun `forward port and open in browser action`() {
    val action = ActionManager.getInstance().getAction("PortForwarding.ForwardPortAndOpenInBrowser")!!
    // The action reads only a suggested port 3000 and the project from this context.
    val context = SimpleDataContext.of(mapOf(PortForwardingDataKeys.SUGGESTION to Suggestion(3000), CommonDataKeys.PROJECT to TestHost.project))
    val event = AnActionEvent(context)
    onEdt {
      action.update(event)
      action.actionPerformed(event)
    }
    assertTrue(event.presentation.isVisible)
    assertEquals("!!", event.presentation.text)
    // An empty EDT round after the action and before reading what the client opened.
    onEdt { }
    assertEquals(listOf("http://localhost:3000"), clients.single().openedUrls)
    val again = AnActionEvent(context)
    onEdt { action.update(again) }
    // Once 3000 is forwarded, the same suggestion hides the action.
    assertFalse(again.presentation.isVisible)
  }

  @Test
  fun `the action takes the backend side of a reverse port as forwarded`() {
    onEdt { manager.tryCreateReversePort(15433, PerClientTcpReversedForwardingConfigurationImpl(ClientPortAttributes(5433)), PortPresentation()) }
    val action = ActionManager.getInstance().getAction("PortForwarding.ForwardPortAndOpenInBrowser")!!
    // For this reverse port, 15433 is the frontend side and 5433 the backend side.
    val visible = listOf(15433, 5433).map { port ->
      AnActionEvent(SimpleDataContext.of(mapOf(PortForwardingDataKeys.SUGGESTION to Suggestion(port), CommonDataKeys.PROJECT to TestHost.project)))
        .also { onEdt { action.update(it) } }.presentation.isVisible
    }
    // Only the backend side 5433 counts as forwarded and hides the action.
    assertEquals(listOf(true, false), visible)
  }

  @Test
  fun `validator checks the backend side for direct ports and the frontend side for reversed ports`(): Unit = onEdt {
    manager.tryCreatePort(8080, direct, PortPresentation())
    // A per-client port with backend 8080 clashes with the direct 8080, and the result names that
    // number.
    val perClientSameHostPort = manager.tryCreatePort(8080, PerClientTcpForwardingConfigurationImpl(ClientPortAttributes(18080)), PortPresentation())
    assertEquals(8080, (perClientSameHostPort as PortForwardingResult.PortAlreadyForwarded).portNumber)
    // A reverse port's 8080 is its frontend side, and that also clashes with the direct port.
    val reverseOnClientPort = manager.tryCreateReversePort(8080, PerClientTcpReversedForwardingConfigurationImpl(ClientPortAttributes(1)), PortPresentation())
    assertInstanceOf(PortForwardingResult.PortAlreadyForwarded::class.java, reverseOnClientPort)
    // Port 0 is out of range even for a URL exposure.
    assertInstanceOf(PortForwardingResult.PortOutOfValidRange::class.java, manager.tryCreatePort(0, PortConfiguration.UrlExposure("u"), PortPresentation()))
  }

  @Test
  fun `filter selects backend and frontend ports`() {
    // These ports are created outside the manager, so the filters work on a plain list.
    val global = ForwardedPortImpl.create(80, emptySet(), direct, PortPresentation())
    val perClient = ForwardedPortImpl.create(81, emptySet(), PerClientTcpForwardingConfigurationImpl(ClientPortAttributes(90)), PortPresentation())
    val reversed = ForwardedPortImpl.create(90, emptySet(), PerClientTcpReversedForwardingConfigurationImpl(ClientPortAttributes(81)), PortPresentation())
    val ports = listOf(global, perClient, reversed)
    // Backend side 81 matches the per-client port's target and the reversed port's client port.
    assertEquals(listOf(perClient, reversed), ForwardedPortsFilter.filterBackendForwardedPorts(ports, 81))
    // Frontend side 90 matches the per-client port's client port and the reversed port's target.
    assertEquals(listOf(perClient, reversed), ForwardedPortsFilter.filterFrontendForwardedPorts(ports, 90))
    // A direct port's target counts as its frontend side.
    assertEquals(listOf(global), ForwardedPortsFilter.filterFrontendForwardedPorts(ports, 80))
    // By target number with direction REVERSED, only the reversed port matches 90.
    assertEquals(listOf(reversed), ForwardedPortsFilter.filterForwardedPortsByTargetPortNumber(ports, PortDirectionType.REVERSED, 90))
  }
}
