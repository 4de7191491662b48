/*
 * Tests how the backend tool window manager builds per-client tool windows from a client's
 * BeToolWindow model, and how it picks a mode for each tool window id. Factory counts its
 * createToolWindowContent and init calls in companion fields that are never reset. Those counts
 * therefore build up over every test in the JVM, and the first test expects them to start at zero.
 * The mode test registers extractor, extractor-extension and tool window extensions, then reads
 * the controller's and the guest's mode side by side. Tracked sessions are disconnected after each
 * test.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.*
import com.intellij.ui.content.Content
import com.intellij.ui.viewModel.extraction.*
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorMode.*
import com.jetbrains.ide.model.uiautomation.*
import com.jetbrains.rd.util.lifetime.Lifetime
import javax.swing.JLabel
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import testHost.TestHost

class ToolWindowsTest {
  @AfterEach
  fun disconnect() = TestHost.disconnectTracked()

  /**
   * Adds a single tab titled Tab, which later becomes the window's title.
   */
  class Factory : ViewModelToolWindowFactory {
    override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
      created++
      toolWindow.contentManager.addContent(Content(JLabel(), "Tab"))
    }

    override fun init(toolWindow: ToolWindow) {
      initialised++
    }

    companion object {
      /**
       * Shared by all instances and tests, and never reset.
       */
      var created = 0
      var initialised = 0
    }
  }

  /**
   * A factory that is not a ViewModelToolWindowFactory. It takes the default mode table and gets
   * no client facade.
   */
  class PlainFactory : ToolWindowFactory {
    override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {}
  }

  /**
   * Opens the test project for a new tracked client of the given kind.
   */
  private fun session(kind: ClientKind) = TestHost.connectTracked(kind).openProject(TestHost.project)

  @Test
  fun `a client tool window follows the client and forwards show, hide, activate and remove`() {
    ToolWindowEP.EP_NAME.registerExtension(ToolWindowEP("Facade", Factory::class.java.name))
    val session = session(ClientKind.CONTROLLER)
    val manager = ToolWindowManager.getInstance(TestHost.project) as BackendServerToolWindowManager
    val model = BeToolWindow("Facade", BeToolWindowPosition.Left)
    val lifetime = Lifetime.Eternal.createNested()
    // The facade is non-null only because Facade's mode is per-client. Registration runs init but
    // does not create content yet, hence 0 created and 1 initialised.
    val window = manager.registerClientToolWindow(session, "Facade", model, lifetime)!!
    assertEquals(listOf(0, 1), listOf(Factory.created, Factory.initialised))
    // Runs under the client's id, so getToolWindow resolves Facade to this client's window.
    ClientId.withClientId(session.clientId) {
      window.show(null)
      window.activate(null, true, true)
      // Activating the window writes Active back into the client's model.
      assertEquals(BeToolWindowState.Active, model.state.valueOrNull)
      assertTrue(window.isActive && manager.getToolWindow("Facade") === window)
      // Model changes flow the other way too. Position Bottom becomes anchor BOTTOM and the model
      // title becomes the stripe title, while title still comes from the content tab.
      model.position = BeToolWindowPosition.Bottom
      model.title.text.set("Renamed")
      assertEquals(listOf(ToolWindowAnchor.BOTTOM, "Renamed", "Tab"), listOf(window.anchor, window.stripeTitle, window.title))
      window.hide(null)
      assertFalse(window.isVisible || window.isActive)
      // Showing again after hide must neither create nor init content a second time, so the counts
      // stay at 1 and 1.
      window.show(null)
      assertEquals(listOf(1, 1), listOf(Factory.created, Factory.initialised))
      window.remove()
      assertNull(manager.getToolWindow("Facade"))
      assertTrue(window.isDisposed)
    }
    lifetime.terminate()
  }

  @Test
  fun `the mode comes from an extractor, the extension, the factory, else the default table, and only per-client ones get a facade`() {
    ToolWindowViewModelExtractor.EP_NAME.registerExtension(object : ToolWindowViewModelExtractor {
      override val mode = UNSUPPORTED
      override fun isApplicable(toolWindowId: String) = toolWindowId == "X"
    })
    ToolWindowExtractorEP.EP_NAME.registerExtension(ToolWindowExtractorEP("X", MIRROR))
    ToolWindowExtractorEP.EP_NAME.registerExtension(ToolWindowExtractorEP("E", FALLBACK))
    ToolWindowEP.EP_NAME.registerExtension(ToolWindowEP("F", Factory::class.java.name))
    ToolWindowEP.EP_NAME.registerExtension(ToolWindowEP("P", PlainFactory::class.java.name))
    val controller = session(ClientKind.CONTROLLER)
    val guest = session(ClientKind.GUEST)
    // One row per id (null, X, E, F, P), each holding the controller's mode and then the guest's.
    val modes = listOf(null, "X", "E", "F", "P").map { listOf(BackendToolWindowModeProvider.getBackendToolWindowMode(it, controller), BackendToolWindowModeProvider.getBackendToolWindowMode(it, guest)) }
    // A null id gives DISABLE for both. X gives DISABLE to the controller and the extractor's
    // UNSUPPORTED to the guest, not the extension's MIRROR. E takes the extension's FALLBACK. F, a
    // view-model factory, gets PER_CLIENT. P, a plain factory, gets PROJECTOR_STEALING for the
    // controller and UNSUPPORTED for the guest.
    assertEquals(listOf(listOf(DISABLE, DISABLE), listOf(DISABLE, UNSUPPORTED), listOf(FALLBACK, FALLBACK), listOf(PER_CLIENT, PER_CLIENT), listOf(PROJECTOR_STEALING, UNSUPPORTED)), modes)
    assertFalse(BackendToolWindowModeProvider.isSafeToolWindow("P"))
    val manager = ToolWindowManager.getInstance(TestHost.project) as BackendServerToolWindowManager
    // Because P is not per-client, registering a client tool window for it returns null.
    assertNull(manager.registerClientToolWindow(controller, "P", BeToolWindow("P", BeToolWindowPosition.Left), Lifetime.Eternal))
  }

  @Test
  fun `a client tool window shows its stripe button as the host's tool window of its id does`() {
    ToolWindowExtractorEP.EP_NAME.registerExtension(ToolWindowExtractorEP("Stripe", PER_CLIENT))
    val manager = ToolWindowManager.getInstance(TestHost.project) as BackendServerToolWindowManager
    // The host's window of the same id hides its stripe button before the client facade exists.
    val host = manager.registerToolWindow("Stripe").apply { isShowStripeButton = false }
    val window = manager.registerClientToolWindow(session(ClientKind.CONTROLLER), "Stripe", BeToolWindow("Stripe", BeToolWindowPosition.Left), Lifetime.Eternal)!!
    // The facade takes the host window's stripe setting when it is registered.
    assertFalse(window.isShowStripeButton)
    // Outside any client id, the manager still returns the host window rather than the facade.
    assertSame(host, manager.getToolWindow("Stripe"))
  }
}
