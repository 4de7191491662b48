package com.jetbrains.rdserver.ui.intentions

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInsight.intention.IntentionActionDelegate
import com.intellij.codeInsight.intention.PriorityAction
import com.intellij.codeInsight.intention.impl.CachedIntentions
import com.intellij.codeInsight.intention.impl.IntentionActionWithTextCaching
import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo
import com.intellij.codeInspection.actions.RunInspectionIntention
import com.intellij.codeWithMe.ClientId
import com.intellij.ide.plugins.DynamicPlugins
import com.intellij.lang.impl.modcommand.ModCommandExecutorImpl
import com.intellij.modcommand.ActionContext
import com.intellij.modcommand.ModCommand
import com.intellij.modcommand.ModCommandExecutor
import com.intellij.modcommand.ModCompositeCommand
import com.intellij.modcommand.ModDisplayMessage
import com.intellij.modcommand.ModEditOptions
import com.intellij.modcommand.ModNothing
import com.intellij.modcommand.ModOpenUrl
import com.intellij.modcommand.ModUpdateSystemOptions
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.editor.ClientEditorManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.jetbrains.ide.model.popups.RdIntentionPreviewHtml
import com.jetbrains.ide.model.popups.RdPopupMenuItemKind
import com.jetbrains.ide.model.popups.RdPopupMenuItemPriority
import com.jetbrains.ide.model.popups.RdPopupSubmenuExpand
import com.jetbrains.ide.model.popups.intentionsMenuModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.thinclient.ThinClient
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import testHost.TestHost

class IntentionsTest {
  @AfterEach
  fun disconnect() = TestHost.disconnectTracked()

  class TestEditor : Editor {
    override var isDisposed = false
  }

  open class Fix(override val text: String) : IntentionAction {
    var invoked = 0
    override fun invoke(project: Project, editor: Editor?, file: PsiFile) {
      invoked++
    }

    override fun generatePreview(project: Project, editor: Editor, file: PsiFile): IntentionPreviewInfo = IntentionPreviewInfo.Html(text)
  }

  class Top : Fix("top"), PriorityAction {
    override val priority = PriorityAction.Priority.TOP
  }

  class Wrapped(override val delegate: IntentionAction) : Fix("wrapped"), IntentionActionDelegate

  class Inspect : RunInspectionIntention() {
    override val text = "inspect"
    override fun invoke(project: Project, editor: Editor?, file: PsiFile) {}
  }

  class Registered : Fix("registered")

  private fun open(kind: ClientKind): Pair<ThinClient, TestEditor> {
    val client = TestHost.connectTracked(kind)
    client.openProject(TestHost.project)
    return client to TestEditor().also { ClientEditorManager.editorOpened(it, client.session!!.clientId) }
  }

  @Test
  fun `the client's request reaches the Alt+Enter menu, whose item runs`() {
    DynamicPlugins.loadPlugin("""<idea-plugin><extensions defaultExtensionNs="com.intellij">
      <intentionAction className="com.jetbrains.rdserver.ui.intentions.IntentionsTest${'$'}Registered"/></extensions></idea-plugin>""")
    val (client, _) = open(ClientKind.CONTROLLER)
    val menu = runBlocking { client.protocol.intentionsMenuModel.requestMenu.startSuspending(0) }!!
    val item = menu.items.value!!.items.single { it.text.parts.single().text == "registered" }
    assertTrue(runBlocking { menu.executeItem.startSuspending(item.id) })
    assertTrue(menu.isPrepared.value)
  }

  @Test
  fun `items carry kind, priority and children, previews and submenus, a guest gets no run inspection`() {
    val (client, editor) = open(ClientKind.CONTROLLER)
    val project = client.session!!.projectSessions.single()
    val option = Fix("option")
    val cached = CachedIntentions().apply {
      errorFixes.add(IntentionActionWithTextCaching(Wrapped(Top())))
      inspectionFixes.add(IntentionActionWithTextCaching(Fix("fix"), listOf(option)))
      gutters.add(IntentionActionWithTextCaching(Inspect()))
    }
    val menu = AltEnterMenu(project, editor).createModel(LifetimeDefinition(), cached)
    val items = menu.items.value!!.items
    assertEquals(listOf(RdPopupMenuItemKind.ErrorFix, RdPopupMenuItemKind.InspectionFix, RdPopupMenuItemKind.Gutter), items.map { it.kind })
    assertEquals(listOf(RdPopupMenuItemPriority.TOP, null, null), items.map { it.priority })
    assertEquals(listOf("option"), items[1].children.map { it.text.parts.single().text })
    assertEquals("wrapped", (runBlocking { menu.previewItem.startSuspending(items[0].id) } as RdIntentionPreviewHtml).html)
    val expand = RdPopupSubmenuExpand(items[1].id).also { menu.expandSubmenu.value = it }
    val submenu = expand.submenu.value!!
    assertTrue(runBlocking { submenu.executeItem.startSuspending(submenu.items.value!!.items.single().id) })
    assertEquals(1, option.invoked)
    val (guest, guestEditor) = open(ClientKind.GUEST)
    val guestMenu = AltEnterMenu(guest.session!!.projectSessions.single(), guestEditor).createModel(LifetimeDefinition(), cached)
    assertEquals(2, guestMenu.items.value!!.items.size)
  }

  @Test
  fun `executing is refused while indexing and skipped for a closed editor or an unknown item`() {
    val (client, editor) = open(ClientKind.CONTROLLER)
    val fix = Fix("fix")
    val menu = AltEnterMenu(client.session!!.projectSessions.single(), editor)
      .createModel(LifetimeDefinition(), CachedIntentions().apply { intentions.add(IntentionActionWithTextCaching(fix)) })
    val id = menu.items.value!!.items.single().id
    DumbService.getInstance(TestHost.project).isDumb = true
    try {
      assertFalse(runBlocking { menu.executeItem.startSuspending(id) })
    }
    finally {
      DumbService.getInstance(TestHost.project).isDumb = false
    }
    assertTrue(runBlocking { menu.executeItem.startSuspending(-1) })
    assertNull(runBlocking { menu.previewItem.startSuspending(-1) })
    editor.isDisposed = true
    assertTrue(runBlocking { menu.executeItem.startSuspending(id) })
    assertEquals(0, fix.invoked)
  }

  private val executor = TestHost.project.let { ModCommandExecutor.getInstance() }
  private val context = ActionContext(TestHost.project)

  private fun interactive(client: ThinClient, command: ModCommand): List<ModCommand> {
    val log = (executor as ModCommandExecutorImpl).executed.apply { clear() }
    ClientId.withExplicitClientId(client.session!!.clientId) { executor.executeInteractively(context, command, null) }
    return log.toList()
  }

  @Test
  fun `a guest's forbidden interactive command becomes an error, a controller's passes`(): Unit = runBlocking {
    val guest = TestHost.connectTracked(ClientKind.GUEST)
    val forbidden = ModCompositeCommand(listOf(ModOpenUrl("https://example.test"), ModUpdateSystemOptions(emptyMap())))
    assertTrue(interactive(guest, forbidden).single() is ModDisplayMessage)
    assertTrue(interactive(guest, ModEditOptions("options")).single() is ModDisplayMessage)
    assertTrue(interactive(guest, ModOpenUrl("https://example.test")).single() is ModOpenUrl)
    assertEquals(2, interactive(TestHost.connectTracked(ClientKind.CONTROLLER), forbidden).size)
  }

  @Test
  fun `in batch a guest is refused only system option updates`() {
    val guest = TestHost.connectTracked(ClientKind.GUEST)
    fun batch(command: ModCommand) = ClientId.withExplicitClientId(guest.session!!.clientId) { executor.executeInBatch(context, command) }
    assertTrue(batch(ModCompositeCommand(listOf(ModNothing, ModUpdateSystemOptions(emptyMap())))) is ModCommandExecutor.ErrorMessage)
    assertEquals(ModCommandExecutor.Result.SUCCESS, batch(ModEditOptions("options")))
  }

  @Test
  fun `an editor's owner decides over the current client`() {
    val (guest, editor) = open(ClientKind.GUEST)
    val log = (executor as ModCommandExecutorImpl).executed.apply { clear() }
    ClientId.withExplicitClientId(TestHost.connectTracked(ClientKind.CONTROLLER).session!!.clientId) {
      executor.executeInteractively(context, ModUpdateSystemOptions(emptyMap()), editor)
    }
    assertTrue(log.single() is ModDisplayMessage)
    assertTrue(guest.session!!.isGuest)
  }
}
