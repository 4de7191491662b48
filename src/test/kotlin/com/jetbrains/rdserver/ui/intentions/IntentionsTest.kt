/*
 * Tests how the backend serves intention actions to clients. It covers the Alt+Enter menu a client
 * requests over the protocol, the items AltEnterMenu builds from CachedIntentions, and when
 * running an item is refused or skipped. It also checks how the ModCommand executor treats guests.
 * open pairs a tracked session with a TestEditor marked as opened by that client, and call drives
 * the menu's RdCall endpoints synchronously with an item id. The ModCommand tests run the executor
 * under an explicit client id. They then read back the commands it actually executed from
 * ModCommandExecutorImpl's log, which interactive clears before each run.
 */
package com.jetbrains.rdserver.ui.intentions

import com.intellij.codeInsight.intention.*
import com.intellij.codeInsight.intention.impl.CachedIntentions
import com.intellij.codeInsight.intention.impl.IntentionActionWithTextCaching
import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo
import com.intellij.codeInspection.actions.RunInspectionIntention
import com.intellij.codeWithMe.ClientId
import com.intellij.ide.plugins.DynamicPlugins
import com.intellij.lang.impl.modcommand.ModCommandExecutorImpl
import com.intellij.modcommand.*
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.editor.ClientEditorManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.jetbrains.ide.model.popups.*
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.thinclient.ThinClient
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import testHost.TestHost

class IntentionsTest {
  @AfterEach
  fun disconnect() = TestHost.disconnectTracked()

  /**
   * Delegates everything to a real editor on an empty document, but lets a test flip isDisposed.
   */
  class TestEditor(override var isDisposed: Boolean = false) : Editor by EditorFactory.getInstance().createEditor(DocumentImpl(""))

  /**
   * Counts its invocations and previews its own text as HTML. Its LOW priority shows up in the
   * menu items.
   */
  open class Fix(override val text: String = "registered") : IntentionAction, PriorityAction {
    var invoked = 0
    override val priority = PriorityAction.Priority.LOW
    override fun invoke(project: Project, editor: Editor?, file: PsiFile) {
      invoked++
    }

    override fun generatePreview(project: Project, editor: Editor, file: PsiFile) = IntentionPreviewInfo.Html(text)
  }

  /**
   * Adds an icon, so the requested menu item carries one.
   */
  class IconFix : Fix(), com.intellij.openapi.util.Iconable {
    override fun getIcon(flags: Int) = javax.swing.ImageIcon()
  }

  /**
   * A run-inspection intention that delegates to a Fix. The guest's menu leaves it out.
   */
  class Inspect : RunInspectionIntention(), IntentionActionDelegate {
    override val text = "inspect"
    override val delegate: IntentionAction = Fix()
    override fun invoke(project: Project, editor: Editor?, file: PsiFile) {}
  }

  /**
   * Returns the opened session together with an editor registered as opened by that client.
   */
  private fun open(kind: ClientKind) = TestHost.connectTracked(kind).let { client ->
    client.openProject(TestHost.project) to TestEditor().also { ClientEditorManager.editorOpened(it, client.session!!.clientId) }
  }

  /**
   * Blocks until the call returns its result for the given argument.
   */
  private fun <T> call(call: com.jetbrains.rd.framework.impl.RdCall<Int, T>, id: Int) = runBlocking { call.startSuspending(id) }

  @Test
  fun `the client's request reaches the Alt+Enter menu, whose item has its icon and runs`() {
    // Loads IconFix through a dynamic plugin descriptor. The single() checks below rely on it
    // being the only available intention.
    DynamicPlugins.loadPlugin("""<idea-plugin><extensions><intentionAction className="${IconFix::class.java.name}"/></extensions></idea-plugin>""")
    val client = TestHost.connectTracked()
    client.openProject(TestHost.project)
    ClientEditorManager.editorOpened(TestEditor(), client.session!!.clientId)
    // The reply must hold exactly one item, the one built from IconFix.
    val menu = call(client.protocol.intentionsMenuModel.requestMenu, 0)!!
    assertNotNull(menu.items.value!!.items.single().icon)
    // Executing by the item's id returns true and runs the registered intention once.
    assertTrue(call(menu.executeItem, menu.items.value!!.items.single().id))
    assertEquals(1, (IntentionManager.getInstance().availableIntentions.single() as Fix).invoked)
  }

  @Test
  fun `items carry kind, priority and children, previews and submenus, a guest gets no run inspection`() {
    val (session, editor) = open(ClientKind.CONTROLLER)
    val option = Fix("option")
    val cached = CachedIntentions().apply {
      // Inspect as an error fix and a Fix with one option as an inspection fix give two top-level
      // items, the second with one child.
      errorFixes.add(IntentionActionWithTextCaching(Inspect()))
      inspectionFixes.add(IntentionActionWithTextCaching(Fix("fix"), listOf(option)))
    }
    val menu = AltEnterMenu(session, editor).createModel(LifetimeDefinition(), cached)
    val items = menu.items.value!!.items
    assertEquals(listOf(RdPopupMenuItemKind.ErrorFix, RdPopupMenuItemKind.InspectionFix), items.map { it.kind })
    assertEquals(listOf(RdPopupMenuItemPriority.LOW, RdPopupMenuItemPriority.LOW), items.map { it.priority })
    assertEquals(1, items[1].children.size)
    // The second item's preview is the HTML of its Fix's text.
    assertEquals("fix", (call(menu.previewItem, items[1].id) as RdIntentionPreviewHtml).html)
    // Setting expandSubmenu publishes a submenu whose single item is the option, and running that
    // item invokes the option.
    val submenu = RdPopupSubmenuExpand(items[1].id).also { menu.expandSubmenu.value = it }.submenu.value!!
    assertTrue(call(submenu.executeItem, submenu.items.value!!.items.single().id))
    assertEquals(1, option.invoked)
    val (guest, guestEditor) = open(ClientKind.GUEST)
    // The guest's menu drops the Inspect item, leaving one.
    assertEquals(1, AltEnterMenu(guest, guestEditor).createModel(LifetimeDefinition(), cached).items.value!!.items.size)
  }

  @Test
  fun `executing is refused while indexing and skipped for a closed editor or an unknown item`() {
    val (session, editor) = open(ClientKind.CONTROLLER)
    val fix = Fix()
    val menu = AltEnterMenu(session, editor).createModel(LifetimeDefinition(), CachedIntentions().apply { intentions.add(IntentionActionWithTextCaching(fix)) })
    val id = menu.items.value!!.items.single().id
    // While indexing is in progress, execution returns false.
    DumbService.getInstance(TestHost.project).isDumb = true
    assertFalse(call(menu.executeItem, id))
    DumbService.getInstance(TestHost.project).isDumb = false
    // An unknown id returns true but runs nothing, and its preview is null.
    assertTrue(call(menu.executeItem, -1))
    assertNull(call(menu.previewItem, -1))
    // With the editor disposed, execution still returns true but never invokes the fix.
    editor.isDisposed = true
    assertTrue(call(menu.executeItem, id))
    assertEquals(0, fix.invoked)
  }

  /**
   * interactive casts this executor to ModCommandExecutorImpl to read executed, the log of
   * commands it ran.
   */
  private val executor = TestHost.project.let { ModCommandExecutor.getInstance() }
  private val context = ActionContext(TestHost.project)

  private fun interactive(client: ThinClient, command: ModCommand, editor: Editor? = null): List<ModCommand> {
    // Clears the shared log first so only this run's commands come back. The copy keeps them safe
    // from later runs.
    val log = (executor as ModCommandExecutorImpl).executed.apply { clear() }
    ClientId.withExplicitClientId(client.session!!.clientId) { executor.executeInteractively(context, command, editor) }
    return log.toList()
  }

  @Test
  fun `a guest's forbidden interactive command becomes an error, a controller's passes, the editor's owner decides`() {
    val guest = TestHost.connectTracked(ClientKind.GUEST)
    val controller = TestHost.connectTracked()
    // Combines a URL open with a system options update. The guest tests below show that the
    // combination is refused while a lone URL open is not.
    val forbidden = ModCompositeCommand(listOf(ModOpenUrl(), ModUpdateSystemOptions()))
    // For a guest, both the forbidden composite and an options edit collapse into one
    // ModDisplayMessage, while a lone ModOpenUrl passes unchanged.
    assertTrue(interactive(guest, forbidden).single() is ModDisplayMessage)
    assertTrue(interactive(guest, ModEditOptions()).single() is ModDisplayMessage)
    assertTrue(interactive(guest, ModOpenUrl()).single() is ModOpenUrl)
    // A controller gets both parts executed.
    assertEquals(2, interactive(controller, forbidden).size)
    val guestEditor = TestEditor().also { ClientEditorManager.editorOpened(it, guest.session!!.clientId) }
    // On an editor opened by the guest, even the controller's command is refused, because the
    // editor's owner decides.
    assertTrue(interactive(controller, forbidden, guestEditor).single() is ModDisplayMessage)
  }

  @Test
  fun `in batch a guest is refused only system option updates`() {
    val guest = TestHost.connectTracked(ClientKind.GUEST)
    fun batch(command: ModCommand) = ClientId.withExplicitClientId(guest.session!!.clientId) { executor.executeInBatch(context, command) }
    // In batch only the system options update is refused. The composite that contains it yields an
    // ErrorMessage, while ModEditOptions succeeds.
    assertTrue(batch(ModCompositeCommand(listOf(ModNothing, ModUpdateSystemOptions()))) is ModCommandExecutor.ErrorMessage)
    assertEquals(ModCommandExecutor.Result.SUCCESS, batch(ModEditOptions()))
  }
}
