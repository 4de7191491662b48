/*
 * Checks the data that a client's project view selection gives to an action updated for it.
 * contextFor connects a client, mirrors a tree over a temporary directory into a pane named Pane,
 * and selects nodes by name. It then sends an async action update for a capturing action, whose
 * update records the data context the host built. The tests read data keys from that context to
 * see what a selection, the client's kind and permissions, and module roots yield.
 */
package com.jetbrains.rdserver.projectView.providers

import com.intellij.ide.projectView.ProjectViewNode
import com.intellij.ide.projectView.impl.ModuleGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.module.UnloadedModuleDescription
import com.intellij.openapi.roots.ui.configuration.actions.ModuleDeleteProvider
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDirectory
import com.jetbrains.rd.ide.model.ActionTimestampSetModel
import com.jetbrains.rd.ide.model.AsyncActionUpdateRequest
import com.jetbrains.rd.ide.model.ProjectViewSelectionTimestampModel
import com.jetbrains.rd.ide.model.asyncActionsModel
import com.jetbrains.rdserver.permissions.ClientPermissionManager
import com.jetbrains.rdserver.projectView.BackendProjectViewPaneBinding
import com.jetbrains.thinclient.ThinClient
import example.EditorsProjectViewJobs.ids
import example.EditorsProjectViewJobs.node
import example.EditorsProjectViewJobs.waitUntil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import testHost.TestHost
import java.nio.file.Files
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel

class BackendProjectViewDataProviderTest {
  /**
   * Records the data context of its last update, so the context can be read after the request
   * returns.
   */
  class Capture : AnAction() {
    var context: DataContext? = null
    override fun update(e: AnActionEvent) { context = e.dataContext }
    override fun actionPerformed(e: AnActionEvent) {}
  }

  private val project = TestHost.project
  private val group = ModuleGroup(listOf("g"))
  private val capture = Capture().also { ActionManager.getInstance().registerAction("Test.CaptureData", it) }
  /**
   * Holds src/A.kt and B.kt, the files the tree's nodes point to.
   */
  private val dir = Files.createTempDirectory("pv")
  private val scope = CoroutineScope(Dispatchers.Default)
  private val clients = ArrayList<ThinClient>()

  init {
    Files.createDirectories(dir.resolve("src"))
    Files.writeString(dir.resolve("src/A.kt"), "")
    Files.writeString(dir.resolve("B.kt"), "")
  }

  @AfterEach
  fun cleanUp() {
    scope.cancel()
    clients.forEach { it.disconnect() }
  }

  // The data context of the client's request with the nodes of these names selected.
  private fun contextFor(kind: ClientKind, vararg names: String, withProjectSession: Boolean = true): DataContext {
    val client = TestHost.connect(kind).also { clients.add(it) }
    // Stays empty when no project is opened, so the request carries no selection.
    var selected = emptyList<Int>()
    if (withProjectSession) {
      // The tree is dir holding src (with A.kt inside), B.kt and a node for module group g.
      val root = node(project, dir).apply { add(node(project, dir.resolve("src")).apply { add(node(project, dir.resolve("src/A.kt"))) }); add(node(project, dir.resolve("B.kt"))); add(DefaultMutableTreeNode(ProjectViewNode(project, group))) }
      val binding = BackendProjectViewPaneBinding(client.openProject(project), "Pane", DefaultTreeModel(root)).also { it.bind(scope) }
      // Ids exist only once the client's copy has a root.
      waitUntil { binding.model.root.value != null }
      selected = ids(binding, *names)
    }
    val request = AsyncActionUpdateRequest("Test.CaptureData", ActionTimestampSetModel(listOf(ProjectViewSelectionTimestampModel("Pane", selected))))
    // Kept so the same request can be sent again after a permission change; each call returns the
    // context the capturing action recorded.
    again = { runBlocking { client.protocol.asyncActionsModel.update.startSuspending(request) }.let { capture.context!! } }
    return again()
  }

  /**
   * Set by each contextFor call and always uses that call's client; calling it before any
   * contextFor throws.
   */
  private lateinit var again: () -> DataContext

  @Test
  fun `a directory and a file selected give the view, items, files, elements, paste target and providers`() {
    val context = contextFor(ClientKind.CONTROLLER, "src", "B.kt")
    // src is itself a directory and B.kt gives its parent dir, in selection order.
    assertEquals(listOf(dir.resolve("src"), dir), context.getData(LangDataKeys.IDE_VIEW)!!.getDirectories().map { it.virtualFile.toNioPath() })
    assertEquals(2, context.getData(PlatformCoreDataKeys.SELECTED_ITEMS)!!.size)
    // With two items selected there is no single selected item.
    assertNull(context.getData(PlatformCoreDataKeys.SELECTED_ITEM))
    assertEquals(listOf("src", "B.kt"), context.getData(PlatformDataKeys.VIRTUAL_FILE_ARRAY)!!.map { it.name })
    // The paste target is the selected directory src.
    assertEquals("[src, B.kt] src", "${context.getData(LangDataKeys.PSI_ELEMENT_ARRAY)!!.toList()} ${context.getData(LangDataKeys.PASTE_TARGET_PSI_ELEMENT)}")
    listOf(PlatformDataKeys.COPY_PROVIDER, PlatformDataKeys.CUT_PROVIDER, PlatformDataKeys.PASTE_PROVIDER, PlatformDataKeys.DELETE_ELEMENT_PROVIDER)
      .forEach { assertNotNull(context.getData(it)) }
  }

  @Test
  fun `providers need file-write access, nothing without a project session`() {
    val guest = contextFor(ClientKind.GUEST, "B.kt")
    assertEquals("B.kt", guest.getData(PlatformCoreDataKeys.SELECTED_ITEM).toString())
    assertEquals("B.kt", guest.getData(LangDataKeys.PSI_ELEMENT).toString())
    // For a file alone, the paste target is its parent directory.
    assertEquals(PsiDirectory(project, VirtualFile(dir)), guest.getData(LangDataKeys.PASTE_TARGET_PSI_ELEMENT))
    listOf(PlatformDataKeys.COPY_PROVIDER, PlatformDataKeys.CUT_PROVIDER, PlatformDataKeys.PASTE_PROVIDER, PlatformDataKeys.DELETE_ELEMENT_PROVIDER)
      .forEach { assertNull(guest.getData(it)) }
    ClientPermissionManager.getInstance(clients.last().session!!.projectSessions.single()).fileWriteGranted = true
    // Granting write access on the guest's project session and sending the request again gives a
    // delete provider.
    assertNotNull(again().getData(PlatformDataKeys.DELETE_ELEMENT_PROVIDER))
    // A client without a project session gets no selected item.
    assertNull(contextFor(ClientKind.CONTROLLER, "B.kt", withProjectSession = false).getData(PlatformCoreDataKeys.SELECTED_ITEM))
  }

  @Test
  fun `module roots give module contexts and the module delete provider, a single node its module context, group nodes their groups`() {
    val modules = ModuleManager.getInstance(project)
    // Module m has src as its only content root.
    val module = Module(project, "m", dir.resolve("m.iml").toString(), listOf(VirtualFile(dir.resolve("src"))))
    modules.modules.add(module)
    val context = contextFor(ClientKind.CONTROLLER, "src")
    assertSame(module, context.getData(LangDataKeys.MODULE_CONTEXT))
    assertSame(module, context.getData(PlatformCoreDataKeys.MODULE))
    assertEquals(listOf(module), context.getData(LangDataKeys.MODULE_CONTEXT_ARRAY)!!.toList())
    // Selecting the group node, named by the group's text, together with src gives the group
    // array.
    assertEquals(listOf(group), contextFor(ClientKind.CONTROLLER, "$group", "src").getData(ModuleGroup.ARRAY_DATA_KEY)!!.toList())
    // A module root selected alone gets the module delete provider.
    assertSame(ModuleDeleteProvider.getInstance(), context.getData(PlatformDataKeys.DELETE_ELEMENT_PROVIDER))
    // Adding A.kt, which is not a module root, takes away the module context.
    assertNull(contextFor(ClientKind.CONTROLLER, "src", "A.kt").getData(LangDataKeys.MODULE_CONTEXT))
    modules.modules.remove(module)
    modules.unloadedModules["u"] = UnloadedModuleDescription("u", listOf(VirtualFile(dir.resolve("src"))))
    // An unloaded module with src as its root still gives the module delete provider.
    assertSame(ModuleDeleteProvider.getInstance(), contextFor(ClientKind.CONTROLLER, "src").getData(PlatformDataKeys.DELETE_ELEMENT_PROVIDER))
    modules.unloadedModules.remove("u")
  }
}
