/*
 * Boots the application and opens the test project once, on first use; every entry point reads
 * project first to force that. Clients from connectTracked are kept so disconnectTracked can
 * disconnect them all together.
 */
package testHost

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.jetbrains.thinclient.ThinClient
import kotlinx.coroutines.runBlocking
import javax.swing.SwingUtilities

object TestHost {
  val project: Project by lazy {
    java.util.logging.Logger.getLogger("").level = java.util.logging.Level.WARNING
    ApplicationManager.boot()
    ProjectManager.openProject("test")
  }

  fun connect(kind: ClientKind = ClientKind.CONTROLLER): ThinClient {
    project
    return ThinClient(kind.name.lowercase(), kind).also { it.connect() }
  }

  /**
   * Runs the block to completion on the Swing event thread, inline if already there, and rethrows
   * its exception in the caller.
   */
  fun <T> onEdt(block: suspend () -> T): T {
    project
    var result: Result<T>? = null
    if (SwingUtilities.isEventDispatchThread()) return runBlocking { block() }
    SwingUtilities.invokeAndWait { result = runCatching { runBlocking { block() } } }
    return result!!.getOrThrow()
  }

  private val tracked = java.util.concurrent.CopyOnWriteArrayList<ThinClient>()

  fun connectTracked(kind: ClientKind = ClientKind.CONTROLLER): ThinClient = connect(kind).also { tracked.add(it) }

  fun disconnectTracked() {
    tracked.forEach { it.disconnect() }
    tracked.clear()
  }
}
