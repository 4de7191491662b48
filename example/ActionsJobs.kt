/*
 * Drives action requests from a connected client against the backend and prints what each answer
 * holds. It first registers a group that mixes a looked-up port forwarding action with merged,
 * plain, frontend-only, separator and empty children. It then asks the client's async actions
 * model to update, list children, expand and rearrange that group. Next it connects a guest,
 * changes the group's text on the event thread and reports which registrations each client holds.
 * Last, it resolves status-bar and suggestion timestamps and counts refreshes scheduled by two
 * refresh requests sent around turning sync on frame activation off. The suggestion id and project
 * session created early are reused by later steps, so the order of steps matters.
 */
package example

import com.intellij.ide.GeneralSettings
import com.intellij.ide.SaveAndSyncHandler
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.EmptyAction
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehavior
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.actionSystem.remoting.ActionWithMergeId
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.SuggestionTimestampModel
import com.jetbrains.rd.ide.model.ActionTimestampSetModel
import com.jetbrains.rd.ide.model.AsyncActionRearrangeRequest
import com.jetbrains.rd.ide.model.AsyncActionUpdateRequest
import com.jetbrains.rd.ide.model.RdFileEditorId
import com.jetbrains.rd.ide.model.RdRefreshRequest
import com.jetbrains.rd.ide.model.asyncActionsModel
import com.jetbrains.rd.ide.model.clientRequestsModel
import com.jetbrains.rd.platform.codeWithMe.portForwarding.Suggestion
import com.jetbrains.rdserver.actions.timestamps.BackendMockStatusBar
import com.jetbrains.rdserver.actions.timestamps.StatusBarTimestamp
import com.jetbrains.rdserver.actions.timestamps.SuggestionTimestamp
import com.jetbrains.rdserver.fileEditors.BackendFileEditorHost
import com.jetbrains.rdserver.portForwarding.utils.PortForwardingSessionUtils
import com.jetbrains.thinclient.ThinClient
import kotlinx.coroutines.runBlocking
import java.util.UUID

object ActionsJobs {
  /**
   * Does nothing when performed; it gives the group a child that has no merge id and no remote
   * behaviour specification.
   */
  class Plain : AnAction() {
    override fun actionPerformed(e: AnActionEvent) {}
  }

  /**
   * Reports the merge id passed to its constructor, so the group holds one child that declares a
   * merge id; performing it does nothing.
   */
  class Merged(private val mergeId: String) : AnAction(), ActionWithMergeId {
    override fun getMergeId(): String = mergeId
    override fun actionPerformed(e: AnActionEvent) {}
  }

  /**
   * Declares FrontendOnly remote behaviour, so the group holds one child whose remote behaviour is
   * fixed by the action itself.
   */
  class FrontendOnly : AnAction(), ActionRemoteBehaviorSpecification {
    override val behavior: ActionRemoteBehavior = ActionRemoteBehavior.FrontendOnly
    override fun actionPerformed(e: AnActionEvent) {}
  }

  /**
   * Group with a fixed child list; getChildren ignores the event, which may be null, and builds a
   * new array from the list on each call.
   */
  class Group(private val children: List<AnAction>) : ActionGroup() {
    override fun getChildren(e: AnActionEvent?): Array<AnAction> = children.toTypedArray()
  }

  fun run(project: Project, client: ThinClient) {
    val manager = ActionManager.getInstance()
    // The !! throws if nothing is registered under this id; the same id is sent in the update and
    // rearrange requests below.
    val portAction = manager.getAction("PortForwarding.ForwardPortAndOpenInBrowser")!!
    manager.registerAction("Example.Tools", Group(listOf(portAction, Merged("Example.Merged"), Plain(), FrontendOnly(), Separator(), EmptyAction())))
    // A bare empty action is also registered under its own id, so it shows up among the registered
    // action ids printed later.
    manager.registerAction("Example.Placeholder", EmptyAction())
    val projectSession = client.openProject(project)
    // A fresh random id keys the suggestion in the shared sessions map. The same id goes into the
    // timestamp set for the update request, and SuggestionTimestamp resolves it again further
    // down.
    val suggestionId = UUID.randomUUID()
    PortForwardingSessionUtils.sessionsMap[suggestionId] = Suggestion(4000, "docs")
    val timestamps = ActionTimestampSetModel(listOf(SuggestionTimestampModel(suggestionId)))

    val model = client.protocol.asyncActionsModel
    // runBlocking holds this thread until all four suspending requests have answered, one after
    // another.
    runBlocking {
      val presentation = model.update.startSuspending(AsyncActionUpdateRequest("PortForwarding.ForwardPortAndOpenInBrowser", timestamps))
      // children and expand both send the group id with no timestamps; children answers with items
      // whose ids are printed, while expand answers with both presentations and children lists.
      val children = model.children.startSuspending(AsyncActionUpdateRequest("Example.Tools", null))
      val expanded = model.expand.startSuspending(AsyncActionUpdateRequest("Example.Tools", null))
      // Rearrange names a combined id, passes the two action ids to handle together, and sends no
      // timestamps.
      val rearranged = model.rearrange.startSuspending(AsyncActionRearrangeRequest("Example.Tools+Port", listOf("Example.Tools", "PortForwarding.ForwardPortAndOpenInBrowser"), null))
      println("client action requests: update -> $presentation; children of Example.Tools -> ${children.map { it.id }}; " +
              "expand -> ${expanded.presentations.size} presentations, ${expanded.children.size} children lists; " +
              "rearrange -> ${rearranged.presentations.size} presentations, ${rearranged.children.size} children lists")
    }

    val guest = ThinClient("guest", ClientKind.GUEST)
    guest.connect()
    // Takes the guest's registered ids right after connecting, before the text change below, so
    // the print shows what the guest got at its start.
    val sent = guest.registeredActions.keys.toList()
    // Presentation changes are made on the event thread, hence invokeAndWait.
    application.invokeAndWait { manager.getAction("Example.Tools")!!.templatePresentation.text = "Tools" }
    // An empty invokeAndWait returns only after events queued earlier on the event thread have
    // run, so anything the text change queued is processed before the guest's copy is read.
    application.invokeAndWait { }
    println("action registration: sent to the controller at its start ${client.registeredActions.keys}, to the guest $sent; " +
            "after a text change the guest has ${guest.registeredActions["Example.Tools"]?.presentation}")
    guest.disconnect()

    // Puts a bare FileEditor under id 1 in the session's editor host so that StatusBarTimestamp
    // can look it up by that id.
    val editorId = RdFileEditorId(1)
    val editor = object : FileEditor {}
    BackendFileEditorHost.getInstance(projectSession).editors[editorId] = editor
    // The casts throw ClassCastException if getData returns another type; the print compares
    // editors by identity to show whether the registered instance came back.
    val statusBar = StatusBarTimestamp(projectSession, editorId).getData() as BackendMockStatusBar
    val noEditor = StatusBarTimestamp(projectSession, null).getData() as BackendMockStatusBar
    // Resolved with the id registered above; a second lookup with a new random id is printed to
    // show what an unknown id yields.
    val suggestion = SuggestionTimestamp(suggestionId).getData()
    println("action timestamps: status bar of project ${statusBar.project.name} with the client's editor ${statusBar.editor === editor}, " +
            "without an id ${noEditor.editor}; suggestion -> port ${suggestion?.suggestedHostPort}, unknown id -> ${SuggestionTimestamp(UUID.randomUUID()).getData()}")

    val handler = SaveAndSyncHandler.getInstance()
    // The first refresh request runs with sync on frame activation at its current setting; the
    // counter read next holds the refreshes scheduled so far.
    runBlocking { client.protocol.clientRequestsModel.request.startSuspending(RdRefreshRequest()) }
    val withSync = handler.scheduledRefreshes.get()
    // Sync on activation is switched off before the second request, and the print shows how much
    // the counter grew after that request.
    GeneralSettings.getInstance().isSyncOnFrameActivation = false
    runBlocking { client.protocol.clientRequestsModel.request.startSuspending(RdRefreshRequest()) }
    println("refresh request: sync on activation -> $withSync refresh scheduled; off -> ${handler.scheduledRefreshes.get() - withSync} more")
  }
}
