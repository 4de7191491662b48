/*
 * Checks how a client drives settings pages through the remote settings model. Each test connects
 * a tracked client of one kind and opens the test project. It then waits for that project's
 * session in the client's map and acts as the client by writing models and firing signals. A test
 * page is registered once for the class by loading a plug-in, and its counters record what the
 * host did to it.
 */
package com.jetbrains.rdserver.options

import com.intellij.ide.DataManager
import com.intellij.ide.plugins.DynamicPlugins
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.options.ex.Settings
import com.intellij.openapi.ui.Messages
import com.jetbrains.codeWithMe.model.*
import com.jetbrains.ide.model.uiautomation.BeDirectTransferControl
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.rdserver.lux.util.directTransferComponents
import javax.swing.JPanel
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import testHost.TestHost

class RemoteSettingsTest {
  @AfterEach
  fun disconnect() = TestHost.disconnectTracked()

  /**
   * Settings page whose counters show what the host called: stored is the applied value, edited
   * the value in its form, and disposed how many times its UI was released.
   */
  class Page : Configurable, Configurable.TopComponentProvider {
    var stored = 0
    var edited = 0
    var disposed = 0
    override val displayName = "Page"
    override fun createComponent() = JPanel()
    override val isModified get() = edited != stored
    override fun apply() {
      // A negative edited value fails the apply, which is how the second test gets its error
      // dialog.
      if (edited < 0) throw ConfigurationException("bad value", "Page")
      stored = edited
    }

    override fun reset() {
      edited = stored
    }

    override fun disposeUIResources() {
      disposed++
    }

    // Turns progress on as soon as the top component is built, so the client's controller model
    // can be seen to carry it.
    override fun getCenterComponent(controller: Configurable.TopComponentController) = JPanel().also { controller.showProgress(true) }
  }

  companion object {
    init {
      TestHost.project
      // Registers Page as an application configurable with id page, the id that open() and page()
      // look it up by.
      DynamicPlugins.loadPlugin("""<idea-plugin><extensions><applicationConfigurable id="page" instance="${Page::class.java.name}"/></extensions></idea-plugin>""")
    }
  }

  /**
   * Polls up to 500 times, 10 ms apart, so for about five seconds, and returns the first non-null
   * value.
   */
  private fun <T> await(get: () -> T?): T {
    repeat(500) { get()?.let { return it }; Thread.sleep(10) }
    error("timed out")
  }

  private val key = RemoteSettingsSessionKey(TestHost.project.name)

  private fun sessions(kind: ClientKind) =
    TestHost.connectTracked(kind).also { it.openProject(TestHost.project) }.protocol.getRemoteSettingsModel().remoteSettingsSessions

  /**
   * Sessions arrive asynchronously, so the map is polled for this project's key.
   */
  private fun session(kind: ClientKind) = sessions(kind).let { await { it[key] } }

  /**
   * Putting a model under an id asks the host for that page, and the component set as its content
   * is what the host fills in.
   */
  private fun RemoteSettingsSession.open(id: String): Pair<ConfigurableModel, ConfigurableComponent> {
    val model = ConfigurableModel().also { configurablesModels[id] = it }
    return model to ConfigurableComponent().also { model.contentComponent.value = it }
  }

  private fun ConfigurableComponent.page(): Page {
    // The host sends the page as a direct-transfer control; its Swing component carries the
    // Settings data that holds the live Page instance.
    val control = (content.value as BeControlConfigurableComponentContent).control as BeDirectTransferControl
    return (DataManager.getData(directTransferComponents.getValue(control.componentId).component, Settings.KEY.name) as Settings).find("page") as Page
  }

  @Test
  fun `a controller's page answers the client and OK applies the modified pages`() {
    val session = session(ClientKind.CONTROLLER)
    assertEquals(listOf("Page"), session.configurablesInfos.map { it.displayName })
    val (model, component) = session.open("page")
    val page = component.page().apply { edited = 2 }
    model.checkIsModified.fire(Unit)
    // With edited 2 against stored 0, the page reports itself modified.
    assertEquals(true, model.isModified.value)
    model.reset.fire(Unit)
    assertEquals(0, page.edited)
    page.edited = 3
    session.apply.fire(Unit)
    // Session-wide apply stores 3 and releases the page's UI once.
    assertEquals(listOf(3, 1), listOf(page.stored, page.disposed))
    val top = TopComponentModel().also { model.topComponentModel.value = it }
    assertTrue(top.topComponent.value is BeDirectTransferControl)
    // The progress flag comes from showProgress(true) in getCenterComponent.
    assertEquals(true, top.topComponentControllerModel.value!!.progress.value)
  }

  @Test
  fun `a configuration error shows a dialog, Cancel only disposes, an unknown id shows its message`() {
    val session = session(ClientKind.CONTROLLER)
    val (model, component) = session.open("page")
    val page = component.page().apply { edited = -1 }
    val dialogs = Messages.shownMessages.size
    model.apply.fire(Unit)
    // The failed apply shows exactly one new dialog.
    assertEquals(dialogs + 1, Messages.shownMessages.size)
    session.cancel.fire(Unit)
    // Cancel leaves stored at 0 and only releases the UI.
    assertEquals(listOf(0, 1), listOf(page.stored, page.disposed))
    val unknown = session.open("missing").second.content.value as BeControlConfigurableComponentContent
    assertEquals("!!", (unknown.control as BeLabel).text.value)
  }

  @Test
  fun `a guest gets an empty session, replaced after a plug-in load once the client lets it go`() {
    val sessions = sessions(ClientKind.GUEST)
    val first = await { sessions[key] }
    // A guest is shown no configurables.
    assertEquals(0, first.configurablesInfos.size)
    // the host listens for plug-in loads only once the session is sent: load until one is heard
    await { DynamicPlugins.loadPlugin("<idea-plugin/>"); first.plannedToDispose.value.takeIf { it } }
    assertSame(first, sessions[key])
    // A new session replaces the old one under the same key only after the client allows disposal.
    first.canBeDisposed.value = true
    await { sessions[key]?.takeIf { it !== first } }
  }
}
