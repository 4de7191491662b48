/*
 * Tests SessionStartup, which brings a client's project session up, together with the helpers
 * SolutionReadyWaiter, TimeoutTracker, SaveAllDocumentsAction and ConnectionLifetimeRunner. Steps
 * are recorded as strings in the shared steps list. PreloadedService also appends to that list
 * when it is built for a project session. Spans go to an in-memory exporter that is installed as
 * the global OpenTelemetry once, before all tests. Each test instance clears both steps and the
 * exporter, so results do not carry over between tests.
 */
package com.jetbrains.rdserver.connection2

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.platform.split.connection.client.session.transport.SessionConnector
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.RemoteAppSessionImpl
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.core.RemoteProjectSessionImpl
import com.jetbrains.rdserver.protocol.PerClientProtocolExtListenerManager
import io.opentelemetry.api.GlobalOpenTelemetry
import io.opentelemetry.api.trace.StatusCode
import io.opentelemetry.sdk.OpenTelemetrySdk
import io.opentelemetry.sdk.testing.exporter.InMemorySpanExporter
import io.opentelemetry.sdk.trace.SdkTracerProvider
import io.opentelemetry.sdk.trace.export.SimpleSpanProcessor
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import testHost.TestHost
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.SwingUtilities

/**
 * Built with a project session. The test expects its preload step to come after the listener step
 * and the solution-ready step.
 */
class PreloadedService(session: ClientProjectSession) {
  init {
    SessionStartupTest.steps.add("preload ${session.project.name}")
  }
}

class SessionStartupTest {
  private val delivery = PerClientProtocolExtListenerManager()
  private val solution = Solution()
  private val lifetime = LifetimeDefinition()
  private val appSession = RemoteAppSessionImpl(ClientId("startup"), "startup", ClientKind.CONTROLLER, Protocol("startup"))
  private val projectSession = RemoteProjectSessionImpl(TestHost.project, appSession)

  /**
   * JUnit creates a new instance for each test method by default, so this clears the companion's
   * shared state before every test.
   */
  init {
    steps.clear()
    exporter.reset()
  }

  /**
   * start() runs as an extension inside coroutineScope, which waits for any children it launches.
   * runBlocking then blocks until all of that is done, so the assertions see the whole startup.
   */
  private fun start(listener: RemoteClientSessionListener) = runBlocking {
    coroutineScope { with(SessionStartup(appSession, delivery, projectSession, solution, listener, lifetime)) { start() } }
  }

  @Test
  fun `the steps of a client's start run in order inside one ended span`() {
    // When the solution reports ready, this records whether message delivery for the project
    // session is already on. The expected list says it is.
    solution.solutionLifecycle.readyForExtsRegistration.advise(lifetime) { ready ->
      if (ready) steps.add("solution ready, delivering ${delivery.isDeliveringMessages(projectSession)}")
    }
    // The listener records whether it runs on the EDT, whether it got the same lifetime object,
    // and whether the project session is already among the app's sessions. The expected answer to
    // the last is no.
    start { l, s -> steps.add("listener on EDT ${SwingUtilities.isEventDispatchThread()}, same lifetime ${l === lifetime}, active ${s in appSession.projectSessions}") }
    // The expected order is: the listener, then solution ready with delivery on, then the preload
    // for the project named test.
    assertEquals(listOf("listener on EDT true, same lifetime true, active false", "solution ready, delivering true", "preload test"), steps)
    assertEquals(listOf(projectSession), appSession.projectSessions)
    // A successful start ends exactly one span and leaves its status UNSET.
    assertEquals(StatusCode.UNSET, exporter.finishedSpanItems.single().status.statusCode)
    // Ending the lifetime must remove the project session from the app session and dispose it.
    lifetime.terminate()
    assertTrue(appSession.projectSessions.isEmpty() && projectSession.isDisposed)
  }

  @Test
  fun `a failing step marks the span as an error and goes on, a cancellation passes through unmarked`() {
    // The listener's IllegalStateException is rethrown from start. The span list below shows that
    // its span was marked ERROR.
    assertThrows(IllegalStateException::class.java) { start { _, _ -> error("listener failed") } }
    // A cancellation is rethrown as well, but its span stays UNSET, which is the second expected
    // entry.
    assertThrows(CancellationException::class.java) { start { _, _ -> throw CancellationException("client left") } }
    assertEquals(listOf(StatusCode.ERROR, StatusCode.UNSET), exporter.finishedSpanItems.map { it.status.statusCode })
    // After both failed starts, delivery is still off for the project session.
    assertFalse(delivery.isDeliveringMessages(projectSession))
  }

  @Test
  fun `the session helpers wait for the solution, keep a session recent for five minutes after its end, save documents and connect with the given lifetime`(): Unit = runBlocking {
    val waiting = async { SolutionReadyWaiter(solution).await() }
    // yield lets the async waiter run until it suspends, so the isCompleted check sees a real
    // wait.
    yield()
    assertFalse(waiting.isCompleted)
    solution.solutionLifecycle.readyForExtsRegistration.value = true
    // A second waiter, created after readiness, also returns true.
    assertTrue(waiting.await() && SolutionReadyWaiter(solution).await())

    val tracker = TimeoutTracker(lifetime)
    // lastUsed is private, so reflection is used to move it back in time.
    val lastUsed = TimeoutTracker::class.java.getDeclaredField("lastUsed").apply { isAccessible = true }
    lifetime.terminate()
    // Right after the lifetime ends, the session still counts as recent.
    assertTrue(tracker.isRecent())
    // Moving lastUsed back exactly five minutes already makes it not recent, so the window ends at
    // five minutes.
    lastUsed.set(tracker, (lastUsed.get(tracker) as Instant).minus(5, ChronoUnit.MINUTES))
    assertFalse(tracker.isRecent())
    // ended a day less three minutes ago, as at 23:58 asked at 00:01 the next day
    lastUsed.set(tracker, Instant.now().minus(1, ChronoUnit.DAYS).plus(3, ChronoUnit.MINUTES))
    // The gap here is about a day, not the three minutes a time-of-day comparison would see, so
    // the session must not count as recent.
    assertFalse(tracker.isRecent())

    val file = kotlin.io.path.createTempFile("doc", ".txt").toFile()
    // Registers an unsaved document for the temporary file. Saving all documents must write its
    // text to disk.
    FileDocumentManager.getInstance().unsavedDocuments[file] = "text"
    SaveAllDocumentsAction().saveAllDocuments()
    assertEquals("text", file.readText())

    var connected: Lifetime? = null
    // The connector lambda records the lifetime it receives. run must pass the runner's own
    // lifetime, and the check is by identity.
    ConnectionLifetimeRunner(SessionConnector { connected = it }, lifetime).run()
    assertSame(lifetime, connected)
  }

  companion object {
    val steps = CopyOnWriteArrayList<String>()
    private val exporter = InMemorySpanExporter.create()

    @JvmStatic
    @BeforeAll
    fun tracing() {
      // GlobalOpenTelemetry.set accepts only one instance per JVM, so it is reset first in case
      // another test class already set it.
      GlobalOpenTelemetry.resetForTest()
      // SimpleSpanProcessor exports each span as soon as it ends, so finishedSpanItems can be read
      // right after start returns.
      GlobalOpenTelemetry.set(OpenTelemetrySdk.builder().setTracerProvider(SdkTracerProvider.builder().addSpanProcessor(SimpleSpanProcessor.create(exporter)).build()).build())
    }
  }
}
