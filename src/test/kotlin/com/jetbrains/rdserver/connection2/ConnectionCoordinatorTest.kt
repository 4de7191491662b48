/*
 * Exercises how thin clients are admitted through ConnectionService, and how ConnectionSession
 * picks one wire when a client offers several. client() records every client it makes, so cleanUp
 * can disconnect all of them and reset the host user's dialog answer to YES. admit() hands every
 * wire to the service on the EDT and only then blocks on each returned future, so the answers come
 * back in wire order. session() builds a ConnectionSession whose handler answers each confirmation
 * at once with a fixed ConnectionState and appends each closed session's id to closed.
 */
package com.jetbrains.rdserver.connection2

import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.service
import com.intellij.openapi.ui.Messages
import com.intellij.platform.split.connection.P
import com.intellij.platform.split.connection.P.N
import com.intellij.platform.split.connection.P.U
import com.jetbrains.rdserver.connection.ConnectionSession
import com.jetbrains.rdserver.connection.ConnectionState
import com.jetbrains.rdserver.core.RemoteAppSessionImpl
import com.jetbrains.thinclient.ThinClient
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import testHost.TestHost
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList

class ConnectionCoordinatorTest {
  private val clients = ArrayList<ThinClient>()
  /**
   * Holds session ids in the order their sessions reported closing. Tests compare it with lists
   * such as [s] or [s, s].
   */
  private val closed = CopyOnWriteArrayList<String>()

  /**
   * The name is the lowercased kind plus the number of clients made so far. For example, the first
   * CONTROLLER client is named controller0.
   */
  private fun client(kind: ClientKind) = ThinClient("${kind.name.lowercase()}${clients.size}", kind).also { TestHost.project; clients.add(it) }

  /**
   * The futures are gathered inside onEdt but awaited outside it, after every wire has been handed
   * to the service.
   */
  private fun admit(client: ThinClient, vararg wires: U): List<N> =
    TestHost.onEdt { wires.map { service<ConnectionService>().addWire(SessionManager(client.name, client.name), it) } }.map { it.get() }

  /**
   * The handler completes the confirmation future synchronously, so these sessions never show a
   * dialog.
   */
  private fun session(answer: ConnectionState) = ConnectionSession(object : ActionHandler {
    override fun askForConfirmationIfNeeded(sessionId: String, request: SessionManager, wire: U, future: CompletableFuture<ConnectionState>) {
      future.complete(answer)
    }

    override fun onSessionClosed(session: ConnectionSession) {
      closed.add(session.sessionId)
    }
  }, SessionManager("s", "client"), true)

  @AfterEach
  fun cleanUp() {
    Messages.hostUserAnswer = Messages.YES
    clients.forEach { it.disconnect() }
  }

  @Test
  fun `a client is admitted over its wires once the host user confirms, and leaves when its wire closes`() {
    val client = client(ClientKind.CONTROLLER)
    val asked = Messages.shownMessages.size
    // Of the two wires, only the one with a password is accepted and the plain one is declined.
    // The message count below shows that one dialog covers both wires.
    assertEquals(listOf(N.DECLINED, N.ACCEPTED), admit(client, client.wire(), client.wire(password = "secret")))
    assertEquals(asked + 1, Messages.shownMessages.size)
    val session = ClientSessionsManager.getAppSessions(ClientKind.CONTROLLER).single() as RemoteAppSessionImpl
    assertEquals(listOf(TestHost.project), session.projectSessions.map { it.project })
    client.disconnect()
    // Disconnecting must both remove the app session from the manager and dispose it.
    assertTrue(session !in ClientSessionsManager.getAppSessions(ClientKind.ALL) && session.isDisposed)
  }

  @Test
  fun `a refusal or the guest limit answers every wire and starts no session`() {
    // cleanUp resets this to YES, so the refusal holds for this test only.
    Messages.hostUserAnswer = Messages.NO
    val refused = client(ClientKind.GUEST)
    assertEquals(listOf(N.USER_DECLINED, N.USER_DECLINED), admit(refused, refused.wire(), refused.wire(password = "secret")))
    // Fills every guest slot with a connected guest, so the next guest is over the limit.
    repeat(ConnectionCoordinator.GUEST_LIMIT) { client(ClientKind.GUEST).connect() }
    val asked = Messages.shownMessages.size
    val late = client(ClientKind.GUEST)
    // At the limit, every wire gets GUEST_LIMIT_REACHED whether or not it has a password. The
    // unchanged message count shows that no dialog was shown.
    assertEquals(listOf(N.GUEST_LIMIT_REACHED, N.GUEST_LIMIT_REACHED), admit(late, late.wire(password = "secret"), late.wire()))
    assertEquals(asked, Messages.shownMessages.size)
    assertEquals(ConnectionCoordinator.GUEST_LIMIT, ClientSessionsManager.getAppSessions(ClientKind.GUEST).size)

    // A USER_DECLINE answer from the handler must close the session, which reports its id s once.
    val session = session(ConnectionState.USER_DECLINE)
    session.tryAddWire(refused.wire(), SessionManager("s", "client"))
    assertEquals(listOf("s"), closed)
  }

  @Test
  fun `without a password wire the first wire wins after the wait, and a password wire is answered that it needs one`() {
    val client = client(ClientKind.CONTROLLER)
    val plain = session(ConnectionState.ACCEPT)
    val start = System.nanoTime()
    // Neither wire has a password, so the first one added is accepted and the second declined. The
    // timing check expects at least two seconds of waiting before the answers arrive.
    val answers = listOf(client.wire(), client.wire()).map { plain.tryAddWire(it, SessionManager("s", "client")) }.map { it.get() }
    assertEquals(listOf(N.ACCEPTED, N.DECLINED), answers)
    assertTrue(System.nanoTime() - start >= 2_000_000_000L)
    val password = session(ConnectionState.HAS_PASSWORD)
    // A HAS_PASSWORD answer from the handler reaches the wire as PASSWORD_REQUIRED.
    assertEquals(N.PASSWORD_REQUIRED, password.tryAddWire(client.wire(password = "secret"), SessionManager("s", "client")).get())
  }

  @Test
  fun `the session closes when the chosen wire leaves the up states or on close, not for another wire`() {
    val client = client(ClientKind.CONTROLLER)
    val session = session(ConnectionState.ACCEPT)
    val chosen = client.wire(password = "secret")
    val other = client.wire()
    // other is added first and its answer is never awaited. chosen carries a password, so it is
    // the wire that gets accepted.
    session.tryAddWire(other, SessionManager("s", "client"))
    assertEquals(N.ACCEPTED, session.tryAddWire(chosen, SessionManager("s", "client")).get())
    // Closing the unchosen wire and moving the chosen one to F must not close the session. The
    // test treats F as an up state.
    other.P().value = P.Closed
    chosen.P().value = P.F
    assertTrue(closed.isEmpty())
    // The chosen wire closing, followed by an explicit close, reports the session only once.
    chosen.P().value = P.Closed
    session.close()
    assertEquals(listOf("s"), closed)

    val closing = session(ConnectionState.ACCEPT)
    closing.tryAddWire(client.wire(password = "secret"), SessionManager("s", "client"))
    // close() alone also closes a session that has a wire, which adds a second s.
    closing.close()
    assertEquals(listOf("s", "s"), closed)
  }
}
