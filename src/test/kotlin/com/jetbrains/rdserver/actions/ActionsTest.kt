/*
 * Tests the action bridge between the host and a client connected through a test host. The client
 * asks for action updates and group children over the async actions model and receives the action
 * registry. The tests also check how timestamps resolve to status bar and port-suggestion data.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.EmptyAction
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.fileEditor.FileEditor
import com.jetbrains.codeWithMe.model.SuggestionTimestampModel
import com.jetbrains.rd.actions.DynamicActionsIdHolder
import com.jetbrains.rd.ide.model.ActionTimestampSetModel
import com.jetbrains.rd.ide.model.AsyncActionUpdateRequest
import com.jetbrains.rd.ide.model.AsyncActionsModel
import com.jetbrains.rd.ide.model.RdFileEditorId
import com.jetbrains.rd.ide.model.asyncActionsModel
import com.jetbrains.rd.platform.codeWithMe.portForwarding.Suggestion
import com.jetbrains.rdserver.actions.timestamps.BackendMockStatusBar
import com.jetbrains.rdserver.actions.timestamps.StatusBarTimestamp
import com.jetbrains.rdserver.actions.timestamps.SuggestionTimestamp
import com.jetbrains.rdserver.fileEditors.BackendFileEditorHost
import com.jetbrains.rdserver.portForwarding.utils.PortForwardingSessionUtils
import example.ActionsJobs.FrontendOnly
import example.ActionsJobs.Group
import example.ActionsJobs.Merged
import example.ActionsJobs.Plain
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import testHost.TestHost
import testHost.TestHost.onEdt
import java.beans.PropertyChangeEvent
import java.util.UUID

class ActionsTest {
  private val manager = ActionManager.getInstance()
  private val portActionId = "PortForwarding.ForwardPortAndOpenInBrowser"
  private val registered = Plain()
  private val dynamic = Plain()

  init {
    manager.registerAction("Test.Registered", registered)
    // The group holds a registered action, a merged one, an unregistered one, a front-end-only
    // one, a placeholder and a separator; the tests check which of these reach the client.
    manager.registerAction("Test.Group", Group(listOf(registered, Merged("Test.Merged"), dynamic, FrontendOnly(), EmptyAction(), Separator())))
  }

  /**
   * Initialized after the init block, so the client connects only once the test actions are
   * registered.
   */
  private val client = TestHost.connect()
  private val model: AsyncActionsModel = client.protocol.asyncActionsModel

  @AfterEach
  fun cleanUp() {
    client.disconnect()
  }

  private fun request(id: String, timestamps: ActionTimestampSetModel? = null) = AsyncActionUpdateRequest(id, timestamps)

  @Test
  fun `client's action requests are answered by the host`(): Unit = runBlocking {
    val suggestionId = UUID.randomUUID()
    // With a suggestion stored under the timestamp's id, the port action gets a text; without the
    // timestamp, its text stays null.
    PortForwardingSessionUtils.sessionsMap[suggestionId] = Suggestion(4100)
    val withSuggestion = model.update.startSuspending(request(portActionId, ActionTimestampSetModel(listOf(SuggestionTimestampModel(suggestionId)))))
    assertEquals("!!", withSuggestion.text)
    assertNull(model.update.startSuspending(request(portActionId)).text)

    val children = model.children.startSuspending(request("Test.Group"))
    // The unregistered action gets an id from the session's dynamic id holder, and the client
    // updates it by that id like a registered action.
    val dynamicId = client.session!!.getService(DynamicActionsIdHolder::class.java).getId(dynamic)!!
    assertEquals(listOf("Test.Registered", "Test.Merged", dynamicId), children.take(3).map { it.id })
    assertTrue(model.update.startSuspending(request(dynamicId)).isVisible)
  }

  @Test
  fun `front-end-only and placeholder children are left out, non-groups have none, unknown ids fail`(): Unit = runBlocking {
    val children = model.children.startSuspending(request("Test.Group"))
    // Of the six children, the front-end-only and placeholder actions are dropped, which leaves
    // four, the separator among them.
    assertEquals(4, children.size)
    assertTrue(model.children.startSuspending(request("Test.Registered")).isEmpty())
    // An unknown id makes the request fail with IllegalArgumentException on the caller's side.
    assertThrows(IllegalArgumentException::class.java) { runBlocking { model.update.startSuspending(request("Test.Missing")) } }
  }

  @Test
  fun `the registry is sent at session start and an action is registered again when its presentation changes`() {
    assertTrue(client.registeredActions.keys.containsAll(listOf(portActionId, "Test.Registered", "Test.Group")))
    assertEquals(true, client.registeredActions["Test.Group"]!!.isGroup)
    onEdt { registered.templatePresentation.text = "Renamed" }
    // An empty EDT task lets the work queued by the presentation change run before the check.
    onEdt { }
    assertEquals("Renamed", client.registeredActions["Test.Registered"]!!.presentation!!.text)
    // After disconnecting, a further change must not reach the client, so the earlier text
    // remains.
    client.disconnect()
    registered.templatePresentation.text = "After"
    onEdt { }
    assertEquals("Renamed", client.registeredActions["Test.Registered"]!!.presentation!!.text)
  }

  @Test
  fun `a model the converter refuses is not sent`() {
    manager.registerAction("Test.Placeholder", EmptyAction())
    val guest = TestHost.connect(ClientKind.GUEST)
    // The guest connects after the placeholder is registered, yet never receives it.
    assertFalse("Test.Placeholder" in guest.registeredActions)
    val host = guest.session!!.getService(BackendActionsRegistrationHost::class.java)
    val sent = ArrayList<Any>()
    val model = AsyncActionsModel().also { it.registerActions.advise(guest.lifetime) { models -> sent.addAll(models) } }
    val options = BackendActionConverter.Options(withPresentation = true)
    // The listener for the placeholder sends nothing and the one for a real action sends one
    // model, so exactly one model arrives.
    onEdt { RegistrationChangeListener(host, EmptyAction(), options, model).propertyChange(PropertyChangeEvent(this, "text", null, "x")) }
    onEdt { RegistrationChangeListener(host, registered, options, model).propertyChange(PropertyChangeEvent(this, "text", null, "x")) }
    assertEquals(1, sent.size)
    guest.disconnect()
  }

  @Test
  fun `timestamps give the client's status bar and live suggestion`() {
    val projectSession = client.openProject(TestHost.project)
    val editorId = RdFileEditorId(7)
    val editor = object : FileEditor {}
    BackendFileEditorHost.getInstance(projectSession).editors[editorId] = editor
    // Resolves to a mock bar holding the editor stored under that id; no id, or an id with no
    // editor, gives a bar with no editor.
    val statusBar = StatusBarTimestamp(projectSession, editorId).getData() as BackendMockStatusBar
    assertSame(editor, statusBar.editor)
    assertNull((StatusBarTimestamp(projectSession, null).getData() as BackendMockStatusBar).editor)
    assertNull((StatusBarTimestamp(projectSession, RdFileEditorId(8)).getData() as BackendMockStatusBar).editor)

    val suggestion = Suggestion(4200)
    val id = UUID.randomUUID()
    PortForwardingSessionUtils.sessionsMap[id] = suggestion
    // Returns the suggestion stored under its id, and null for an id not in the map.
    assertSame(suggestion, SuggestionTimestamp(id).getData())
    assertNull(SuggestionTimestamp(UUID.randomUUID()).getData())
  }
}
