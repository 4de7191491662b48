/*
 * Walks clients through the connection coordinator and prints what each step produced. A guest
 * offers two wires, one with a password, and a second guest is refused because the host is set to
 * answer NO. Then a second controller starts a project session while a listener records the
 * notifications, and a late guest joins through a lifetime runner. Messages.hostUserAnswer is
 * global state, so it is set to NO only around the refused join and returned to YES right after,
 * which keeps later joins unaffected. The helper section uses its own lifetime definitions, so
 * ending them does not end the main client.
 */
package example

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.platform.split.connection.client.session.transport.SessionConnector
import com.jetbrains.rd.ide.model.solution
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.connection2.ConnectionCoordinator
import com.jetbrains.rdserver.connection2.ConnectionLifetimeRunner
import com.jetbrains.rdserver.connection2.ConnectionService
import com.jetbrains.rdserver.connection2.SaveAllDocumentsAction
import com.jetbrains.rdserver.connection2.SessionManager
import com.jetbrains.rdserver.connection2.SolutionReadyWaiter
import com.jetbrains.rdserver.connection2.TimeoutTracker
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.protocol.PerClientProtocolExtListenerManager
import com.jetbrains.thinclient.ThinClient
import kotlinx.coroutines.runBlocking
import javax.swing.SwingUtilities

object ConnectionJobs {
  /**
   * Joins the client by handing its wire to the connection service under a session manager named
   * after the client with a -1 suffix, and returns whatever join yields.
   */
  fun connect(client: ThinClient) = client.join { service<ConnectionService>().addWire(SessionManager("${client.name}-1", client.name), it) }

  fun run(project: Project, client: ThinClient) {
    val coordinator = service<ConnectionService>()
    val guest = ThinClient("guest", ClientKind.GUEST)
    // Two wires from the same guest, the second carrying a password; addWire gives one answer per
    // wire, and get() on the next line blocks until each is ready.
    val answers = listOf(guest.wire(), guest.wire(password = "secret")).map { coordinator.addWire(SessionManager("guest-1", guest.name), it) }
    val guestAnswers = answers.map { it.get() }
    // single() throws unless exactly one guest app session exists at this point.
    val guestSession = ClientSessionsManager.getAppSessions(ClientKind.GUEST).single()
    // The session captured above is later checked for absence among all app sessions, showing
    // whether closing the wires removed it.
    guest.disconnect()
    Messages.hostUserAnswer = Messages.NO
    val refused = ThinClient("refused", ClientKind.GUEST).join { coordinator.addWire(SessionManager("refused-1", "refused"), it) }
    Messages.hostUserAnswer = Messages.YES
    println("admit client: controller -> ${client.session?.clientId} (${client.session?.javaClass?.simpleName}); guest wires [plain, password] -> $guestAnswers, " +
            "guest gone after its wires closed: ${guestSession !in ClientSessionsManager.getAppSessions(ClientKind.ALL)}; refused guest -> $refused; host asked ${Messages.shownMessages}")

    // Each listener call records the project name and whether the call came on the event thread.
    val told = ArrayList<String>()
    (coordinator as ConnectionCoordinator).listeners.add(RemoteClientSessionListener { _, s -> told.add("${s.project.name} on EDT ${SwingUtilities.isEventDispatchThread()}") })
    val second = ThinClient("second", ClientKind.CONTROLLER)
    val secondAnswer = ConnectionJobs.connect(second)
    // single() requires the second controller to have exactly one project session after
    // connecting.
    val projectSession = second.session!!.projectSessions.single()
    println("start project session: $secondAnswer; listener told $told; delivering messages ${service<PerClientProtocolExtListenerManager>().isDeliveringMessages(projectSession)}; " +
            "solution ready ${second.protocol.solution.solutionLifecycle.readyForExtsRegistration.value}; project sessions ${second.session!!.projectSessions.map { it.project.name }}")
    second.disconnect()

    val lifetime = LifetimeDefinition()
    // isRecent is read while the lifetime is alive and again right after it is terminated, and
    // both answers are printed below.
    val tracker = TimeoutTracker(lifetime)
    val recentWhileAlive = tracker.isRecent()
    lifetime.terminate()
    val file = kotlin.io.path.createTempFile("doc", ".txt").toFile()
    // Gives the temp file unsaved text so saveAllDocuments has something to write; the file's
    // content is read back in the print.
    FileDocumentManager.getInstance().unsavedDocuments[file] = "saved text"
    val connection = LifetimeDefinition()
    val late = ThinClient("late", ClientKind.GUEST)
    runBlocking {
      val ready = SolutionReadyWaiter(client.protocol.solution).await()
      SaveAllDocumentsAction().saveAllDocuments()
      // The connector joins the late guest under the lifetime it is handed. late.session is
      // captured before connection is terminated, so the print can check that this same session is
      // gone afterwards.
      ConnectionLifetimeRunner(SessionConnector { lt -> late.join(lt) { coordinator.addWire(SessionManager("late-1", late.name), it) } }, connection).run()
      val lateSession: ClientAppSession? = late.session
      connection.terminate()
      println("session helpers: solution ready waiter -> $ready; recent while alive $recentWhileAlive, just after end ${tracker.isRecent()}; " +
              "saved document '${file.readText()}'; lifetime runner connected ${lateSession != null}, gone after its lifetime ${lateSession !in ClientSessionsManager.getAppSessions(ClientKind.ALL)}")
    }
  }
}
