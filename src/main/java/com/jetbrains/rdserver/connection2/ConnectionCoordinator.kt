/*
 * Admits client wires into connection sessions kept per session id and starts a remote app session
 * once a wire is accepted. addWire reuses or creates the session for the request's id and, on
 * N.ACCEPTED, runs start on its own coroutine scope. start registers the app session, ties its
 * removal to a lifetime stored by session id and starts a project session on the first open
 * project. onSessionClosed drops the session and terminates that lifetime, which removes the app
 * session.
 */
package com.jetbrains.rdserver.connection2

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.Messages
import com.intellij.platform.split.connection.P.N
import com.intellij.platform.split.connection.P.U
import com.jetbrains.rd.ide.model.solution
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.connection.ConnectionSession
import com.jetbrains.rdserver.connection.ConnectionState
import com.jetbrains.rdserver.core.RemoteAppSessionImpl
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.core.RemoteProjectSessionImpl
import com.jetbrains.rdserver.protocol.PerClientProtocolExtListenerManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.future.future
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class ConnectionCoordinator : ConnectionService, ActionHandler {
  private val sessions = ConcurrentHashMap<String, ConnectionSession>()
  /**
   * One lifetime per session id; terminating it removes the client's app session from
   * ClientSessionsManager.
   */
  private val clientLifetimes = ConcurrentHashMap<String, LifetimeDefinition>()
  /**
   * SupervisorJob keeps one failing start from cancelling the others.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  /**
   * Told before each project session is initialized; copy-on-write, so iteration while firing
   * tolerates concurrent adds.
   */
  val listeners = CopyOnWriteArrayList<RemoteClientSessionListener>()

  override fun addWire(request: SessionManager, wire: U): CompletableFuture<N> {
    // All wires of one session id share one ConnectionSession; its guest check is made only when
    // it is first created.
    val session = sessions.computeIfAbsent(request.sessionId) { ConnectionSession(this, request, guestAllowed(wire)) }
    // Only an accepted answer starts the session, and the returned future completes after start
    // returns; other answers pass through at once.
    return session.tryAddWire(wire, request).thenCompose { answer ->
      if (answer == N.ACCEPTED) scope.future { start(request, wire); answer } else CompletableFuture.completedFuture(answer)
    }
  }

  override fun askForConfirmationIfNeeded(sessionId: String, request: SessionManager, wire: U, future: CompletableFuture<ConnectionState>) {
    // Checks run in order: guest limit, then the wire check that yields HAS_PASSWORD, then a
    // yes/no dialog run later on the UI thread.
    when {
      !guestAllowed(wire) -> future.complete(ConnectionState.GUEST_LIMIT)
      wire.P().P()?.K() == true -> future.complete(ConnectionState.HAS_PASSWORD)
      else -> ApplicationManager.getApplication().invokeLater {
        val answer = Messages.showYesNoDialog(request.clientName, sessionId)
        future.complete(if (answer == Messages.YES) ConnectionState.ACCEPT else ConnectionState.USER_DECLINE)
      }
    }
  }

  override fun onSessionClosed(session: ConnectionSession) {
    // The two-argument remove leaves a newer session under the same id in place.
    sessions.remove(session.sessionId, session)
    clientLifetimes.remove(session.sessionId)?.terminate()
  }

  /**
   * Non-guests always pass; guests pass while fewer than GUEST_LIMIT guest sessions exist, so with
   * 5 already open the sixth is refused.
   */
  private fun guestAllowed(wire: U): Boolean =
    wire.kind != ClientKind.GUEST || ClientSessionsManager.getAppSessions(ClientKind.GUEST).size < GUEST_LIMIT

  private suspend fun CoroutineScope.start(request: SessionManager, wire: U) {
    val lifetime = LifetimeDefinition()
    val appSession = RemoteAppSessionImpl(ClientId(request.sessionId), request.clientName, wire.kind, wire.protocol)
    ClientSessionsManager.addSession(appSession)
    lifetime.onTermination { ClientSessionsManager.removeSession(appSession) }
    // Stored before the project check, so onSessionClosed can still remove the app session when no
    // project is open.
    clientLifetimes[request.sessionId] = lifetime
    // With no open project, the app session stays registered without a project session.
    val project = ProjectManager.getOpenProjects().firstOrNull() ?: return
    // Forwards the hook to every listener registered at the time it fires.
    val listener = RemoteClientSessionListener { sessionLifetime, projectSession -> listeners.forEach { it.beforeProjectSessionInitialized(sessionLifetime, projectSession) } }
    val startup = SessionStartup(appSession, service<PerClientProtocolExtListenerManager>(), RemoteProjectSessionImpl(project, appSession),
                                 wire.protocol.solution, listener, lifetime)
    with(startup) { start() }
  }

  companion object {
    /**
     * Most guest app sessions admitted at once.
     */
    const val GUEST_LIMIT = 5
  }
}
