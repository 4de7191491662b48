/*
 * Exercises the port-forwarding manager and its forward-and-open action for one client and prints
 * the outcomes. Forward ports are created on the application's dispatch thread, including a
 * duplicate and an out-of-range port number, and one of them is removed again. Reverse ports are
 * requested through a blocking coroutine helper, once before and once after the client stops
 * accepting reverse forwarding. The action is then updated before and after it runs for a
 * suggested port, and once for each of the reverse port's two numbers.
 */
package example

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.SimpleDataContext
import com.intellij.openapi.project.Project
import com.intellij.util.application
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ClientPortAttributes
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingDataKeys
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingResult
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortPresentation
import com.jetbrains.rd.platform.codeWithMe.portForwarding.Suggestion
import com.jetbrains.rdserver.portForwarding.internal.configuration.PerClientTcpForwardingConfigurationImpl
import com.jetbrains.rdserver.portForwarding.internal.configuration.PerClientTcpReversedForwardingConfigurationImpl
import com.jetbrains.thinclient.ThinClient
import kotlinx.coroutines.runBlocking

object PortForwardingJobs {
  fun run(project: Project, client: ThinClient) {
    val manager = PortForwardingManager.getInstance()
    val direct = PortConfiguration.TcpForwarding(PortDirectionType.DIRECT)
    application.invokeAndWait {
      // Five attempts: direct 8080 labelled 'web', per-client 8081 mapped to client port 18081,
      // URL exposure for 9000, 8080 again, and 70000, which is above the TCP maximum of 65535.
      // Only each result's class name is printed.
      val results = listOf(
        manager.tryCreatePort(8080, direct, PortPresentation("web"), setOf("web")),
        manager.tryCreatePort(8081, PerClientTcpForwardingConfigurationImpl(ClientPortAttributes(18081)), PortPresentation("api")),
        manager.tryCreatePort(9000, PortConfiguration.UrlExposure("https://example.test"), PortPresentation("site")),
        manager.tryCreatePort(8080, direct, PortPresentation("again")),
        manager.tryCreatePort(70000, direct, PortPresentation("too high")))
      // single() throws unless exactly one port is registered for 8081.
      val removed = manager.removePort(manager.getPorts(8081).single())
      println("forward ports: " + results.joinToString { it::class.java.simpleName } +
              "; by label web: ${manager.getPorts("web").map { it.targetPortNumber }}; removed 8081: $removed; listed: ${manager.getPorts().map { it.targetPortNumber }}")
    }
    val reversed = PerClientTcpReversedForwardingConfigurationImpl(ClientPortAttributes(5432))
    val accepted = onEdt { manager.tryCreateReversePort(15432, reversed, PortPresentation("db")) }
    // Flipping the flag between the two requests asks for the same reversed configuration once
    // while accepted and once while refused.
    client.acceptsReverseForwarding = false
    val refused = onEdt { manager.tryCreateReversePort(15433, reversed, PortPresentation("db")) }
    println("reverse forwarding: accepted -> ${accepted::class.java.simpleName}, refused -> ${refused::class.java.simpleName}")

    val action = ActionManager.getInstance().getAction("PortForwarding.ForwardPortAndOpenInBrowser")!!
    // One context, suggesting port 3000 labelled 'dev server', serves both events.
    val context = SimpleDataContext.of(mapOf(PortForwardingDataKeys.SUGGESTION to Suggestion(3000, "dev server"), CommonDataKeys.PROJECT to project))
    val before = AnActionEvent(context)
    val after = AnActionEvent(context)
    // 'before' is updated and then performed; 'after' is updated separately afterwards, so its
    // presentation reflects the state after the action ran.
    application.invokeAndWait {
      action.update(before)
      action.actionPerformed(before)
    }
    application.invokeAndWait { action.update(after) }
    // Action visibility for suggestions naming each of the two numbers of the reverse forward
    // created above.
    val reverseSides = listOf(15432, 5432).map { port ->
      AnActionEvent(SimpleDataContext.of(mapOf(PortForwardingDataKeys.SUGGESTION to Suggestion(port), CommonDataKeys.PROJECT to project)))
        .also { application.invokeAndWait { action.update(it) } }.presentation.isVisible
    }
    println("forward port and open in browser: visible before ${before.presentation.isVisible}, after ${after.presentation.isVisible}; " +
            "text '${before.presentation.text}'; client browser opened ${client.openedUrls}; reverse port 15432 <- 5432 visible $reverseSides")
  }

  /**
   * Runs a suspending block to completion on the dispatch thread with runBlocking and returns its
   * result. invokeAndWait waits for the block, so result is set before the !! unless the block
   * throws.
   */
  private fun onEdt(block: suspend () -> PortForwardingResult): PortForwardingResult {
    var result: PortForwardingResult? = null
    application.invokeAndWait { result = runBlocking { block() } }
    return result!!
  }
}
