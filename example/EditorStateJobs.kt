/*
 * Checks four kinds of per-client state sent by the backend: editor states, undo command
 * descriptors, console filter results with navigation, and diagnostic log bundles. For the first,
 * two editors are bound through BackendEditorHost, their states are fetched on the event thread in
 * one call, and the markup host reports each contributor's recoveries. Command group ids are
 * observed by taking only the patches the client received after a run of commands. Filters are
 * registered as extensions and applied through the client's filter model, and the one hyperlink
 * result is sent back so its navigation callback fires, which is awaited by polling. Log requests
 * are made once accepted and once cancelled, while a guest is connected.
 */
package example

import com.intellij.execution.filters.ConsoleFilterProvider
import com.intellij.execution.filters.Filter
import com.intellij.execution.filters.HyperlinkInfo
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.command.undo.DocumentReference
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.command.undo.UndoableAction
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.actions.EditorActionUtil
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.unscramble.AnalyzeStacktraceUtil
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.diagnosticsModel
import com.jetbrains.rd.ide.model.ApplyFilterContext
import com.jetbrains.rd.ide.model.FilterHyperlinkModel
import com.jetbrains.rd.ide.model.FilterKind
import com.jetbrains.rd.ide.model.FilterNavigationContext
import com.jetbrains.rd.ide.model.RdCmdItem
import com.jetbrains.rd.ide.model.RdDocumentTextItem
import com.jetbrains.rd.ide.model.RdPatchCmdDescriptorUpdate
import com.jetbrains.rd.ide.model.RdPatchItem
import com.jetbrains.rd.ide.model.filterProviderModel
import com.jetbrains.rd.platform.getOrCreateRdProjectId
import com.jetbrains.rdserver.daemon.BackendMarkupHost
import com.jetbrains.rdserver.editors.BackendEditorHost
import com.jetbrains.rdserver.editors.getEditorStates
import com.jetbrains.rdserver.requests.engine
import com.jetbrains.thinclient.ThinClient
import kotlinx.coroutines.runBlocking
import java.awt.Color
import java.awt.Font
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.zip.ZipInputStream

object EditorStateJobs {
  fun run(project: Project, client: ThinClient) {
    val session = client.session!!
    // Reuses a project session the client already has for this project, otherwise opens one.
    val projectSession = session.projectSessions.firstOrNull { it.project == project } ?: client.openProject(project)
    val documents = FileDocumentManager.getInstance()
    val main = documents.getDocument(VirtualFile("/src/Main.kt", "fun main() {}\n"))
    val util = documents.getDocument(VirtualFile("/src/Util.kt", "val x = 1\n"))
    val editors = listOf(EditorFactory.getInstance().createEditor(main), EditorFactory.getInstance().createEditor(util))
    // Places the first editor's caret at offset 4, inside "fun main() {}", so its state differs
    // from the second editor's.
    editors[0].caretModel.offset = 4
    // bindEditor's result is forced non-null, so a null id throws here.
    val ids = editors.map { BackendEditorHost.getInstance(session).bindEditor(it, project)!! }
    var states = emptyList<RdPatchItem>()
    // States are gathered on the event thread; runBlocking inside invokeAndWait holds that thread
    // until getEditorStates returns, and only the patch items are kept.
    application.invokeAndWait { states = runBlocking { session.getEditorStates(ids) }.items }
    // Flushes events queued on the event thread by the call above before the engine's patch flag
    // and the markup recoveries are read.
    application.invokeAndWait { }
    val markup = BackendMarkupHost.getInstance(session)
    println("editor states: one patch ${states.map { if (it is RdDocumentTextItem) "text of file ${it.documentId.id}: ${it.text.trim()}" else it }}; " +
            "patch left open ${session.engine.hasActivePatch}; markup recovered for editors ${editors.map { markup.getContributor(it)!!.recoveries }}, " +
            "documents ${editors.map { markup.getContributor(it.document, project)!!.recoveries }}")

    val commands = CommandProcessor.getInstance()
    // An undoable, non-global action that touches only main; reporting it inside the first command
    // gives that command undoable content.
    val action = object : UndoableAction {
      override val affectedDocuments = arrayOf(DocumentReference(main, null))
      override val isGlobal = false
    }
    // Patches already received are counted so that only those caused by the commands below are
    // inspected.
    val received = client.receivedPatches.size
    application.invokeAndWait {
      // The five commands use different kinds of group id: the editor's edit and delete constants,
      // a string, an integer and a document object. The printed group ids show what each kind
      // turns into on the client.
      commands.executeCommand(project, { UndoManager.getInstance(project).undoableActionPerformed(action) }, "Typing", EditorActionUtil.EDIT_COMMAND_GROUP)
      commands.executeCommand(project, {}, "Delete", EditorActionUtil.DELETE_COMMAND_GROUP)
      commands.executeCommand(project, {}, "Rename", "rename")
      commands.executeCommand(project, {}, "Reformat", 42)
      commands.executeCommand(project, {}, "Paste", main)
      // An undo-transparent action runs last; the printed patch count shows whether it produced a
      // patch of its own.
      commands.runUndoTransparentAction(project) {}
    }
    val patches = client.receivedPatches.drop(received)
    // Each patch is cast item by item to RdCmdItem and must hold exactly one
    // RdPatchCmdDescriptorUpdate, otherwise the cast or single() throws.
    println("undo mirroring: ${patches.size} patches of ${patches.map { it.items.size }} items; group ids " +
            patches.map { p -> p.items.map { (it as RdCmdItem).descriptor }.filterIsInstance<RdPatchCmdDescriptorUpdate>().single().groupId })

    val logKey = TextAttributesKey.createTextAttributesKey("LOG_ERROR")
    // Gives LOG_ERROR bold red attributes in the global scheme, the same attributes the ERROR
    // filter below returns.
    EditorColorsManager.getInstance().globalScheme.setAttributes(logKey, TextAttributes(Color.RED, null, Font.BOLD))
    // A thread-safe list, since navigation can record into it on another thread while this thread
    // polls it.
    val navigated = CopyOnWriteArrayList<String>()
    ConsoleFilterProvider.FILTER_PROVIDERS.registerExtension(object : ConsoleFilterProvider {
      // Marks each ERROR match with attributes and no hyperlink.
      override fun getDefaultFilters(project: Project): Array<Filter> = arrayOf(RegexFilter(Regex("ERROR")) {
        Filter.ResultItem(it.first, it.last + 1, null, TextAttributes(Color.RED, null, Font.BOLD))
      })
    })
    // Turns each file:line match such as Main.kt:12 into a hyperlink; navigating records the
    // project name and the match start.
    AnalyzeStacktraceUtil.EP_NAME.registerExtension(RegexFilter(Regex("\\w+\\.kt:\\d+")) { range ->
      Filter.ResultItem(range.first, range.last + 1, object : HyperlinkInfo {
        override fun navigate(project: Project) {
          navigated.add("${project.name}@${range.first}")
        }
      })
    })
    val text = "ERROR failed\n\tat Main.kt:12\n"
    val filterModel = client.protocol.filterProviderModel
    // applyFilter runs the registered filters over the text and returns the resulting models;
    // exactly one of them must be a hyperlink model, or single() throws.
    val models = runBlocking { filterModel.applyFilter.startSuspending(ApplyFilterContext(text, FilterKind.All)) }
    filterModel.navigate.fire(FilterNavigationContext(text, FilterKind.All, models.filterIsInstance<FilterHyperlinkModel>().single()))
    // Polls up to 500 times at 10 ms, about five seconds, until the navigation callback has
    // recorded something.
    repeat(500) { if (navigated.isEmpty()) Thread.sleep(10) }
    application.invokeAndWait { }
    println("console filters: ${models.map { "${it::class.java.simpleName}(${it.attributesKey.externalName} ${it.start}..${it.end})" }}; navigated $navigated")

    // The guest connects and opens the project before the log requests are made.
    val guest = ThinClient("guest", ClientKind.GUEST).also { it.connect(); it.openProject(project) }
    val diagnostics = client.protocol.diagnosticsModel
    val askedBefore = Messages.shownMessages.size
    // !! throws if the accepted request returns null; its uuid names the file the client receives,
    // which is read as a zip within ten seconds.
    val accepted = runBlocking { diagnostics.getBackendLogs.startSuspending(project.getOrCreateRdProjectId()) }!!
    val zip = ZipInputStream(client.receivedFile(accepted.uuid).get(10, TimeUnit.SECONDS).inputStream())
    // Collects entry names by calling nextEntry until it returns null.
    val entries = generateSequence { zip.nextEntry?.name }.toList()
    // Answering CANCEL to the next prompt makes the second request the refused case, printed as it
    // comes back.
    Messages.userAnswer = Messages.CANCEL
    val refused = runBlocking { diagnostics.getBackendLogs.startSuspending(project.getOrCreateRdProjectId()) }
    val fingerprints = runBlocking { diagnostics.getFingerprints.startSuspending(Unit) }
    println("diagnostic logs: consent asked ${Messages.shownMessages.size - askedBefore}x; accepted -> name '${accepted.name}' id ${accepted.uuid}, zip $entries; " +
            "refused -> $refused; fingerprints ${fingerprints.fingerprints.size}")
    guest.disconnect()
  }

  /**
   * Runs a regex over one line and turns each match into a result item through the given factory,
   * with offsets moved into whole-text coordinates; a line with no match yields null.
   */
  private class RegexFilter(private val regex: Regex, private val item: (IntRange) -> Filter.ResultItem) : Filter {
    override fun applyFilter(line: String, entireLength: Int): Filter.Result? {
      // entireLength is the text length up to the end of this line, so lineStart is the line's
      // offset in the whole text: for "\tat Main.kt:12\n" ending at 28 with length 15, lineStart
      // is 13, and the match at 4..13 maps to 17..26.
      val lineStart = entireLength - line.length
      // IntRange.last is inclusive, which is why both factories pass last + 1 as the end offset.
      val items = regex.findAll(line).map { item(it.range.first + lineStart..it.range.last + lineStart) }.toList()
      return if (items.isEmpty()) null else Filter.Result(items)
    }
  }
}
