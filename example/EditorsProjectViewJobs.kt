/*
 * Exercises views the backend mirrors to clients: file editor selection states, completion
 * previews, highlighter diffs, a project view tree, and the data a project view selection puts
 * into an action's context. run drives each part in turn on one project session. It also creates a
 * coroutine scope shared by the project view bindings and the file editor selection, which it
 * cancels at the end. The tree part builds a Swing tree model over real temp directories, binds
 * it, edits it, and waits until the client's copy shows the edits. The data part selects nodes by
 * their ids in each binding and asks a controller and a guest for the action's presentation text.
 */
package example

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.ide.projectView.ProjectViewNode
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.fileEditor.impl.EditorComposite
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFile
import com.jetbrains.ide.model.popups.RdIntentionPreviewDiff
import com.jetbrains.rd.ide.model.ActionTimestampSetModel
import com.jetbrains.rd.ide.model.AsyncActionUpdateRequest
import com.jetbrains.rd.ide.model.ProjectViewSelectionTimestampModel
import com.jetbrains.rd.ide.model.RdFileEditorCompositeId
import com.jetbrains.rd.ide.model.RdProjectViewNodeModel
import com.jetbrains.rd.ide.model.asyncActionsModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.completion.BindLookupModel
import com.jetbrains.rdserver.completion.CreateCustomLookupModel
import com.jetbrains.rdserver.daemon.syntax.MarkupModelHighlighterIterator
import com.jetbrains.rdserver.daemon.syntax.calculateDiff
import com.jetbrains.rdserver.daemon.syntax.textAttributesKeys
import com.jetbrains.rdserver.daemon.syntax.toList
import com.jetbrains.rdserver.fileEditors.BackendFileEditorHost
import com.jetbrains.rdserver.projectView.BackendProjectViewPaneBinding
import com.jetbrains.thinclient.ThinClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel

object EditorsProjectViewJobs {
  // Tells what the project view data providers put into the data context of the client's request.
  class ProjectViewDataAction : AnAction() {
    /**
     * Writes every looked-up data value into the presentation text, so the text sent back to the
     * client lists what the selection provided; keys with no data show as null.
     */
    override fun update(e: AnActionEvent) {
      e.presentation.text = "ide view ${e.getData(LangDataKeys.IDE_VIEW)?.getDirectories()?.toList()}, items ${e.getData(PlatformCoreDataKeys.SELECTED_ITEMS)?.size}, " +
                            "files ${e.getData(PlatformDataKeys.VIRTUAL_FILE_ARRAY)?.map { it.name }}, psi ${e.getData(LangDataKeys.PSI_ELEMENT_ARRAY)?.toList()}, " +
                            "paste target ${e.getData(LangDataKeys.PASTE_TARGET_PSI_ELEMENT)}, module ${e.getData(PlatformCoreDataKeys.MODULE)?.name}, " +
                            "module contexts ${e.getData(LangDataKeys.MODULE_CONTEXT_ARRAY)?.map { it.name }}, copy/cut/paste " +
                            "${listOf(PlatformDataKeys.COPY_PROVIDER, PlatformDataKeys.CUT_PROVIDER, PlatformDataKeys.PASTE_PROVIDER).map { e.getData(it) != null }}, " +
                            "delete ${e.getData(PlatformDataKeys.DELETE_ELEMENT_PROVIDER)?.javaClass?.simpleName}"
    }

    override fun actionPerformed(e: AnActionEvent) {}
  }

  /**
   * Wraps a path as a project view node over a PsiDirectory for directories and a PsiFile for
   * anything else.
   */
  fun node(project: Project, path: Path): DefaultMutableTreeNode =
    DefaultMutableTreeNode(ProjectViewNode(project, if (Files.isDirectory(path)) PsiDirectory(project, VirtualFile(path)) else PsiFile(project, VirtualFile(path))))

  /**
   * Renders a node's text followed by its children in brackets, recursively; leaves get no
   * brackets and a null node renders as "-", so nodes reading example, docs, src and Main.kt give
   * example[docs, src[Main.kt]].
   */
  fun render(node: RdProjectViewNodeModel?): String =
    if (node == null) "-" else node.text.value + if (node.children.isEmpty()) "" else node.children.joinToString(", ", "[", "]") { render(it) }

  /**
   * Polls every 10 ms for at most five seconds; a throwing condition counts as false, and on
   * timeout the method returns without any signal.
   */
  fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!runCatching(condition).getOrDefault(false) && System.currentTimeMillis() < end) Thread.sleep(10)
  }

  /**
   * Walks the client's tree depth-first and returns the ids of nodes whose text is one of texts,
   * in tree order rather than argument order; the root must already be set or !! throws.
   */
  fun ids(binding: BackendProjectViewPaneBinding, vararg texts: String): List<Int> {
    fun all(node: RdProjectViewNodeModel): List<RdProjectViewNodeModel> = listOf(node) + node.children.flatMap { all(it) }
    return all(binding.model.root.value!!).filter { it.text.value in texts }.map { it.id }
  }

  fun run(project: Project, client: ThinClient) {
    val projectSession = client.session!!.projectSessions.firstOrNull() ?: client.openProject(project)
    // Scope on the default dispatcher, shared by the bindings started below and cancelled at the
    // end of run.
    val scope = CoroutineScope(Dispatchers.Default)
    fileEditors(projectSession, scope)
    completion(projectSession)
    highlighters()

    val dir = Files.createDirectories(Files.createTempDirectory("project-view").resolve("example"))
    Files.createDirectories(dir.resolve("src"))
    Files.createDirectories(dir.resolve("docs"))
    Files.writeString(dir.resolve("src/Main.kt"), "fun main() {}")
    // docs is added before src, so src is child 1 and the removal below, which takes child 0,
    // removes docs.
    val root = node(project, dir).apply { add(node(project, dir.resolve("docs"))); add(node(project, dir.resolve("src"))) }
    val src = root.getChildAt(1) as DefaultMutableTreeNode
    val main = node(project, dir.resolve("src/Main.kt")).also { src.add(it) }
    val tree = DefaultTreeModel(root)
    val binding = BackendProjectViewPaneBinding(projectSession, "ProjectPane", tree).also { it.bind(scope) }
    // Waits for the binding to publish its first root before rendering it.
    waitUntil { binding.model.root.value != null }
    val first = render(binding.model.root.value)
    // The file is renamed on disk and the node's user object replaced before nodeChanged fires, so
    // listeners see the new name.
    Files.move(dir.resolve("src/Main.kt"), dir.resolve("src/App.kt"))
    main.userObject = ProjectViewNode(project, PsiFile(project, VirtualFile(dir.resolve("src/App.kt"))))
    tree.nodeChanged(main)
    Files.writeString(dir.resolve("src/Util.kt"), "")
    // Util.kt is inserted at index 1 under src, right after App.kt.
    tree.insertNodeInto(node(project, dir.resolve("src/Util.kt")), src, 1)
    tree.removeNodeFromParent(root.getChildAt(0) as DefaultMutableTreeNode)
    Files.writeString(dir.resolve("src/Test.kt"), "")
    // Test.kt is added to the node directly, without a model event; nodeStructureChanged then
    // tells listeners to reread the whole src subtree.
    src.add(node(project, dir.resolve("src/Test.kt")))
    tree.nodeStructureChanged(src)
    // Waits for Test.kt, added by the last edit, before printing the second rendering.
    waitUntil { "Test.kt" in render(binding.model.root.value) }
    println("project view tree: client's copy at start ${first}; after a rename, an insertion, a removal and a structure change ${render(binding.model.root.value)}")

    // Registers a module named app whose root is src, for the module data keys read in
    // ProjectViewDataAction.
    ModuleManager.getInstance(project).modules.add(Module(project, "app", dir.resolve("app.iml").toString(), listOf(VirtualFile(dir.resolve("src")))))
    ActionManager.getInstance().registerAction("Example.ProjectViewData", ProjectViewDataAction())
    // The timestamp names the pane and the ids of the src and App.kt nodes as found in the
    // controller's binding.
    val request = AsyncActionUpdateRequest("Example.ProjectViewData", ActionTimestampSetModel(listOf(ProjectViewSelectionTimestampModel("ProjectPane", ids(binding, "src", "App.kt")))))
    val guest = ThinClient("guest-viewer", com.intellij.openapi.client.ClientKind.GUEST)
    guest.connect()
    // The guest gets its own binding over the same tree model, so node ids are looked up again in
    // its copy before its request is built.
    val guestBinding = BackendProjectViewPaneBinding(guest.openProject(project), "ProjectPane", tree).also { it.bind(scope) }
    waitUntil { guestBinding.model.root.value != null }
    // copy keeps the action id and replaces only the timestamps.
    val guestRequest = request.copy(timestamps = ActionTimestampSetModel(listOf(ProjectViewSelectionTimestampModel("ProjectPane", ids(guestBinding, "src", "App.kt")))))
    runBlocking {
      // For the guest only the text after the last "delete " is printed, which is the delete
      // provider's class name or null.
      println("project view data: controller selecting src and App.kt -> ${client.protocol.asyncActionsModel.update.startSuspending(request).text}; " +
              "guest without write access -> delete ${guest.protocol.asyncActionsModel.update.startSuspending(guestRequest).text?.substringAfterLast("delete ")}")
    }
    guest.disconnect()
    scope.cancel()
  }

  private fun fileEditors(session: ClientProjectSession, scope: CoroutineScope) {
    val host = BackendFileEditorHost.getInstance(session)
    // A bare file editor paired with a provider whose type id is text-editor.
    val text = FileEditorWithProvider(object : FileEditor {}, object : FileEditorProvider { override val editorTypeId = "text-editor" })
    val composite = EditorComposite()
    runBlocking {
      // Collection of the first selection state starts before the composite is available; the 50
      // ms delay gives it time to start before the composite becomes available and selects the
      // editor.
      val firstState = async { host.selectionStates(composite).first() }
      delay(50)
      composite.isAvailable = true
      composite.setSelectedEditor(text)
      val first = firstState.await()
      // followSelection publishes selection models for the composite under id 1; the first call
      // waits for a non-null model, and the second waits for null after the editor is deselected.
      val selection = host.followSelection(scope, RdFileEditorCompositeId(1), composite)
      val model = selection.first { it != null }!!
      composite.setSelectedEditor(null)
      val afterDeselect = selection.first { it == null }
      println("file editors: first selection of a composite not yet available -> ${first?.editorWithProvider?.provider?.editorTypeId}; " +
              "model of the selected editor $model, found by its id ${host.getEditor(model.id) === text.fileEditor}; nothing selected -> $afterDeselect; " +
              "no composite -> ${host.selectionStates(null).first()}")
    }
  }

  private fun completion(session: ClientProjectSession) {
    // A one-line document ending in the prefix pri, which the lookup below completes.
    val editor = EditorFactory.getInstance().createEditor(FileDocumentManager.getInstance().getDocument(VirtualFile("/src/Line.kt", "val line = pri")))
    // 11 is where pri starts in "val line = pri" (v at 0, p at 11); the items are println and the
    // typed text itself.
    val lookup = LookupImpl(listOf(LookupElement("println"), LookupElement("pri")), 11, "pri")
    val bind = BindLookupModel(session, editor, lookup)
    runBlocking {
      // Item 0 is cast to a preview diff and throws if it is anything else. Item 1 equals the
      // typed prefix, and index 5 is past the two items; both answers are printed as they come.
      val diff = bind(Lifetime.Eternal, 0) as RdIntentionPreviewDiff
      println("completion preview: item 0 -> ${diff.fileName}: '${diff.originalText}' -> '${diff.modifiedText}'; item 1 (as typed) -> ${bind(Lifetime.Eternal, 1)}; " +
              "item 5 -> ${bind(Lifetime.Eternal, 5)}; custom lookup model -> ${CreateCustomLookupModel()(Lifetime.Eternal, 0)}")
    }
  }

  private fun highlighters() {
    // Local helper adding a range highlighter that carries a single text attributes key.
    fun MarkupModel.add(start: Int, end: Int, key: String) = addRangeHighlighter(start, end).also { it.textAttributesKeys = arrayOf(TextAttributesKey(key)) }
    val old = MarkupModel().apply { add(0, 3, "KEYWORD"); add(5, 8, "STRING"); add(10, 12, "NUMBER") }
    // Compared with old, new keeps 0-3 KEYWORD, widens 5-8 to 5-9, switches 10-12 from NUMBER to
    // COMMENT and adds 14-15 KEYWORD, listed first out of offset order.
    val new = MarkupModel().apply { add(14, 15, "KEYWORD"); add(0, 3, "KEYWORD"); add(5, 9, "STRING"); add(10, 12, "COMMENT") }
    // The diff yields two lists: old highlighters counted as removed or changed, and new ones
    // counted as added or changed.
    val (removed, added) = calculateDiff(MarkupModelHighlighterIterator(old), MarkupModelHighlighterIterator(new))
    fun List<RangeHighlighter>.show() = map { "${it.startOffset}-${it.endOffset} ${it.textAttributesKeys?.single()?.externalName}" }
    // A fresh iterator over new is drained through toList, after which its disposed flag is
    // printed.
    val drained = MarkupModelHighlighterIterator(new)
    val count = drained.toList().size
    println("highlighter diff: removed/changed ${removed.show()}, added/changed ${added.show()}; draining ${count} highlighters disposes the iterator ${drained.isDisposed}")
  }
}
