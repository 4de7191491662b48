/*
 * Publishes project-view data for a backend client session. dataSnapshot reads the session and the
 * selection from the snapshot, keeps the selected project view nodes, and fills the sink with an
 * IDE view, clipboard and delete providers, the selected items, files, PSI elements and module
 * data. collectPsiItems maps nodes to file system items through findPsiFileSystemItem and gives
 * null instead of an empty list, so keys that depend on it resolve to null when nothing maps.
 * Clipboard and delete providers are published only for clients with file write access, and most
 * other keys are computed lazily on request.
 */
package com.jetbrains.rdserver.projectView.providers

import com.intellij.ide.CopyPasteDelegator
import com.intellij.ide.DeleteProvider
import com.intellij.ide.projectView.ProjectViewNode
import com.intellij.ide.projectView.impl.ModuleGroup
import com.intellij.ide.projectView.impl.ProjectRootsUtil
import com.intellij.ide.projectView.impl.moduleContext
import com.intellij.ide.projectView.impl.moduleContexts
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.DataSnapshot
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.module.UnloadedModuleDescription
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ui.configuration.actions.ModuleDeleteProvider
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileSystemItem
import com.intellij.psi.util.PsiUtilCore
import com.jetbrains.rdserver.actions.BackendActionDataProvider
import com.jetbrains.rdserver.actions.BackendDataKeys
import com.jetbrains.rdserver.actions.timestamps.BackendProjectViewSelection
import com.jetbrains.rdserver.permissions.ClientPermissionManager
import com.jetbrains.rdserver.projectView.BackendIdeView
import javax.swing.JPanel

class BackendProjectViewDataProvider : BackendActionDataProvider {
  override fun dataSnapshot(sink: DataSink, snapshot: DataSnapshot) {
    // Without a session or a selection, no key is set at all.
    val session = snapshot.get(BackendDataKeys.PROJECT_SESSION) ?: return
    val selection: BackendProjectViewSelection = snapshot.get(BackendDataKeys.PROJECT_VIEW_SELECTION) ?: return
    // takeIf turns an empty result into null, so selecting only nodes that are not ProjectViewNode
    // makes every key below fall back to null.
    val selectedNodes = selection.getNodes(session).filterIsInstance<ProjectViewNode<*>>().takeIf { it.isNotEmpty() }

    // The delegator gets a new JPanel, and its selected elements come from the override: the
    // selected nodes' file system items, or an empty array.
    val copyPasteDelegator = object : CopyPasteDelegator(session.project, JPanel()) {
      override fun getSelectedElements(dataContext: DataContext): Array<PsiFileSystemItem> {
        return collectPsiItems(selectedNodes)?.toTypedArray() ?: emptyArray()
      }
    }

    // The lambda defers collecting items until the IDE view asks for them.
    sink.set(LangDataKeys.IDE_VIEW, BackendIdeView { collectPsiItems(selectedNodes) })
    // Without file write access the getter never runs and the key is set to null, so even copy is
    // withheld.
    sink.set(PlatformDataKeys.COPY_PROVIDER, withCheckingPermissions(session) { copyPasteDelegator.copyProvider })
    sink.set(PlatformDataKeys.CUT_PROVIDER, withCheckingPermissions(session) { copyPasteDelegator.cutProvider })
    sink.set(PlatformDataKeys.PASTE_PROVIDER, withCheckingPermissions(session) { copyPasteDelegator.pasteProvider })
    sink.set(PlatformDataKeys.DELETE_ELEMENT_PROVIDER, withCheckingPermissions(session) { deleteProviderFor(session, selectedNodes) })

    // Null when two or more nodes are selected.
    sink.set(PlatformCoreDataKeys.SELECTED_ITEM, selectedNodes?.singleOrNull())
    sink.set(PlatformCoreDataKeys.SELECTED_ITEMS, selectedNodes?.toTypedArray())

    sink.lazy(CommonDataKeys.NAVIGATABLE_ARRAY) { selectedNodes?.toTypedArray() }

    sink.lazy(PlatformDataKeys.VIRTUAL_FILE_ARRAY) { collectPsiItems(selectedNodes)?.map { it.virtualFile }?.toTypedArray() }
    // Only the first mapped item counts, so with two files selected this is the first file.
    sink.lazy(CommonDataKeys.VIRTUAL_FILE) { collectPsiItems(selectedNodes)?.firstOrNull()?.virtualFile }

    sink.lazy(LangDataKeys.PSI_ELEMENT_ARRAY) {
      selectedNodes?.map { it.value }?.filterIsInstance<PsiElement>()?.toTypedArray()
    }
    sink.lazy(LangDataKeys.PSI_ELEMENT) {
      selectedNodes?.firstNotNullOfOrNull { it.value as? PsiElement }
    }

    sink.lazy(LangDataKeys.PASTE_TARGET_PSI_ELEMENT) {
      // A selected directory wins. Otherwise the directory of the first file that has one is used.
      // For example, selecting a.txt and directory lib gives lib.
      collectPsiItems(selectedNodes)?.let { psiItems ->
        psiItems.filterIsInstance<PsiDirectory>().firstOrNull() ?: psiItems.firstNotNullOfOrNull { (it as? PsiFile)?.containingDirectory }
      }
    }

    sink.lazy(PlatformCoreDataKeys.MODULE) {
      // Set only when the items that have a module all share exactly one. Items without a module
      // are skipped.
      collectPsiItems(selectedNodes)?.mapNotNull { ModuleUtilCore.findModuleForPsiElement(it) }?.distinct()?.singleOrNull()
    }

    sink.lazy(LangDataKeys.MODULE_CONTEXT) {
      // A module context is given only for a single selected node.
      val node = selectedNodes?.singleOrNull() ?: return@lazy null
      moduleContext(session.project, node.value)
    }
    sink.lazy(LangDataKeys.MODULE_CONTEXT_ARRAY) {
      // Without a selection, an empty array is passed instead of null.
      val values = selectedNodes?.mapNotNull { it.value }?.toTypedArray() ?: emptyArray<Any>()
      moduleContexts(session.project, values).toTypedArray()
    }
    sink.lazy(ModuleGroup.ARRAY_DATA_KEY) {
      selectedNodes?.mapNotNull { it.value as? ModuleGroup }?.toTypedArray()
    }
  }

  private fun <T> withCheckingPermissions(session: ClientProjectSession, getter: () -> T): T? {
    // The check runs on every call, so the result follows the client's current permissions.
    if (!ClientPermissionManager.getInstance(session).hasFileWriteAccess()) return null
    return getter()
  }

  private fun getUnloadedModules(
    project: Project,
    psiItems: List<PsiFileSystemItem>,
  ): List<UnloadedModuleDescription> {
    // Only directories can be content roots of unloaded modules. Names whose description lookup
    // gives null are dropped.
    return psiItems.filterIsInstance<PsiDirectory>()
      .mapNotNull { directory ->
        val moduleName = ProjectRootsUtil.findUnloadedModuleByContentRoot(directory.virtualFile, project)
        moduleName?.let { ModuleManager.getInstance(project).getUnloadedModuleDescription(it) }
      }
  }

  private fun findPsiFileSystemItem(node: AbstractTreeNode<*>): PsiFileSystemItem? {
    val value = node.value
    // PSI values win. Other elements map to their containing file, and any remaining value falls
    // back to the node's virtual file.
    return when (value) {
      is PsiFileSystemItem -> value
      is PsiElement -> value.containingFile as? PsiFileSystemItem
      else -> {
        val projectViewNode = node as? ProjectViewNode<*> ?: return null
        val virtualFile = projectViewNode.virtualFile ?: return null
        PsiUtilCore.findFileSystemItem(projectViewNode.project, virtualFile)
      }
    }
  }

  private fun collectPsiItems(nodes: List<ProjectViewNode<*>>?): List<PsiFileSystemItem>? {
    val items = nodes?.mapNotNull(::findPsiFileSystemItem)
    // An empty result is folded into null, so callers test one case only.
    return if (items.isNullOrEmpty()) null else items
  }

  private fun deleteProviderFor(session: ClientProjectSession, nodes: List<ProjectViewNode<*>>?): DeleteProvider {
    val psiItems = collectPsiItems(nodes) ?: emptyList()
    val moduleContexts = moduleContexts(session.project, psiItems.toTypedArray())
    val unloadedModules = getUnloadedModules(session.project, psiItems)
    return when {
      // Any module context or unloaded-module root in the selection switches deletion to the
      // module provider. An empty selection gives no contexts, so it goes to the element provider.
      moduleContexts.isNotEmpty() || unloadedModules.isNotEmpty() -> ModuleDeleteProvider.getInstance()
      else -> BackendProjectViewDeleteElementProvider
    }
  }
}
