package com.jetbrains.rdserver.options

import com.intellij.ide.plugins.DynamicPlugins
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.ui.Messages
import com.jetbrains.codeWithMe.model.BeControlConfigurableComponentContent
import com.jetbrains.codeWithMe.model.ConfigurableComponent
import com.jetbrains.codeWithMe.model.ConfigurableModel
import com.jetbrains.codeWithMe.model.RemoteSettingsSession
import com.jetbrains.codeWithMe.model.RemoteSettingsSessionKey
import com.jetbrains.codeWithMe.model.TopComponentModel
import com.jetbrains.codeWithMe.model.getRemoteSettingsModel
import com.jetbrains.ide.model.uiautomation.BeDirectTransferControl
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.thinclient.ThinClient
import javax.swing.JComponent
import javax.swing.JPanel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import testHost.TestHost

class RemoteSettingsTest {
  @AfterEach
  fun disconnect() = TestHost.disconnectTracked()

  class Page : Configurable, Configurable.TopComponentProvider {
    var stored = 0
    var edited = 0
    var failOnApply = false
    var disposed = 0
    override val displayName = "Page"
    override fun createComponent(): JComponent = JPanel()
    override val isModified: Boolean
      get() = edited != stored

    override fun apply() {
      if (failOnApply) throw ConfigurationException("bad value", "Page")
      stored = edited
    }

    override fun reset() {
      edited = stored
    }

    override fun disposeUIResources() {
      disposed++
    }

    override fun getCenterComponent(controller: Configurable.TopComponentController): JComponent = JPanel().also { controller.showProgress(true) }
  }

  companion object {
    init {
      TestHost.project
      DynamicPlugins.loadPlugin("""<idea-plugin><extensions defaultExtensionNs="com.intellij">
        <applicationConfigurable id="page" instance="com.jetbrains.rdserver.options.RemoteSettingsTest${'$'}Page"/></extensions></idea-plugin>""")
    }
  }

  private fun <T> await(get: () -> T?): T {
    val deadline = System.currentTimeMillis() + 5000
    while (System.currentTimeMillis() < deadline) {
      get()?.let { return it }
      Thread.sleep(5)
    }
    error("timed out")
  }

  private val key = RemoteSettingsSessionKey(TestHost.project.name)

  private fun sessionOf(client: ThinClient, skip: RemoteSettingsSession? = null) =
    await { client.protocol.getRemoteSettingsModel().remoteSettingsSessions[key]?.takeIf { it !== skip } }

  private fun open(session: RemoteSettingsSession, id: String): Pair<ConfigurableModel, ConfigurableComponent> {
    val model = ConfigurableModel().also { session.configurablesModels[id] = it }
    return model to ConfigurableComponent().also { model.contentComponent.value = it }
  }

  private fun page(component: ConfigurableComponent): Page {
    val control = (component.content.value as BeControlConfigurableComponentContent).control as BeDirectTransferControl
    return com.jetbrains.rdserver.lux.util.directTransferComponents.getValue(control.componentId).let {
      (com.intellij.ide.DataManager.getData(it.component, "SettingsEditor") as com.intellij.openapi.options.ex.Settings).find("page") as Page
    }
  }

  @Test
  fun `a controller's page answers the client and OK applies the modified pages`() {
    val client = TestHost.connectTracked(ClientKind.CONTROLLER).also { it.openProject(TestHost.project) }
    val session = sessionOf(client)
    assertEquals(listOf("Page"), session.configurablesInfos.map { it.displayName })
    val (model, component) = open(session, "page")
    val page = page(component)
    page.edited = 2
    model.checkIsModified.fire(Unit)
    assertEquals(true, model.isModified.value)
    model.reset.fire(Unit)
    assertEquals(0, page.edited)
    page.edited = 3
    session.apply.fire(Unit)
    assertEquals(3, page.stored)
    assertEquals(1, page.disposed)
    val top = TopComponentModel().also { model.topComponentModel.value = it }
    assertTrue(top.topComponent.value is BeDirectTransferControl)
    assertEquals(true, top.topComponentControllerModel.value!!.progress.value)
  }

  @Test
  fun `a configuration error shows a dialog, Cancel only disposes, an unknown id shows its message`() {
    val client = TestHost.connectTracked(ClientKind.CONTROLLER).also { it.openProject(TestHost.project) }
    val session = sessionOf(client)
    val (model, component) = open(session, "page")
    val page = page(component).apply { edited = 5; failOnApply = true }
    val dialogs = Messages.shownDialogs.size
    model.apply.fire(Unit)
    assertEquals(dialogs + 1, Messages.shownDialogs.size)
    assertEquals(0, page.stored)
    session.cancel.fire(Unit)
    assertEquals(0, page.stored)
    assertEquals(1, page.disposed)
    val (_, unknown) = open(session, "missing")
    assertEquals("!!", ((unknown.content.value as BeControlConfigurableComponentContent).control as BeLabel).text.value)
  }

  @Test
  fun `a guest gets an empty session, replaced after a plug-in load once the client lets it go`() {
    val guest = TestHost.connectTracked(ClientKind.GUEST).also { it.openProject(TestHost.project) }
    val first = sessionOf(guest)
    assertEquals(0, first.configurablesInfos.size)
    DynamicPlugins.loadPlugin("<idea-plugin/>")
    await { first.plannedToDispose.value.takeIf { it } }
    DynamicPlugins.loadPlugin("<idea-plugin/>")
    assertSame(first, sessionOf(guest))
    first.canBeDisposed.value = true
    assertTrue(sessionOf(guest, first) !== first)
  }
}
