/*
 * Tests the host side of LUX. LuxHostService shows Swing windows to a client and gives back a
 * LuxComponentAdapter for each one. UnattendedHostEventHelper turns client input events into AWT
 * events for a target window. Windows and adapters made by a test are recorded, so tearDown can
 * dispose the adapters, dispose the windows on the EDT and disconnect the tracked client. editor()
 * and with() build the windows, and show() registers a window on the EDT, with or without the
 * session.
 */
package com.jetbrains.rdserver.lux

import com.intellij.codeWithMe.ClientId
import com.intellij.execution.console.LanguageConsoleImpl
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.IdeFocusManager
import com.intellij.platform.impl.toolkit.IdeMouseInfoPeer
import com.intellij.platform.impl.toolkit.IdeToolkit
import com.intellij.ui.RemoteTransferUIManager
import com.intellij.ui.jcef.JBCefBrowser
import com.intellij.ui.popup.AbstractPopup
import com.intellij.util.application
import com.jetbrains.rd.ide.model.LxEvent
import com.jetbrains.rd.ide.model.LxIdeFrameRef
import com.jetbrains.rd.ide.model.LxInputMethodEvent
import com.jetbrains.rd.ide.model.LxKeyEvent
import com.jetbrains.rd.ide.model.LxLuxWindowRef
import com.jetbrains.rd.ide.model.LxMouseEventBase
import com.jetbrains.rd.ide.model.LxNonLuxWindowRef
import com.jetbrains.rd.ide.model.LxPopupWindowRef
import com.jetbrains.rd.ide.model.LxWindowEvent
import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import com.jetbrains.rdserver.lux.services.LuxHostService
import com.jetbrains.rdserver.lux.util.UnattendedHostEventHelper
import com.jetbrains.rdserver.options.BackendRemoteSettingsHost
import com.jetbrains.rdserver.ui.popup.BackendPopupModelHost
import com.jetbrains.rdserver.ui.popup.BackendPopupWindow
import com.jetbrains.rdserver.unattendedHost.getControllerSessionOrNull
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import testHost.TestHost
import java.awt.Component
import java.awt.Rectangle
import java.awt.Window
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import java.awt.event.WindowEvent
import javax.swing.JDialog
import javax.swing.JFrame
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextField
import javax.swing.SwingUtilities

class LuxTest {
  private val windows = ArrayList<Window>()
  private val adapters = ArrayList<LuxComponentAdapter>()
  /**
   * Lazy, so only tests that use it make this connection.
   */
  private val session by lazy { TestHost.connectTracked().session!! }

  @AfterEach
  fun tearDown() {
    adapters.forEach { Disposer.dispose(it.disposable) }
    SwingUtilities.invokeAndWait { windows.forEach { it.dispose() } }
    TestHost.disconnectTracked()
  }

  private fun editor(kind: EditorKind = EditorKind.MAIN_EDITOR) = EditorImpl(DocumentImpl("text")).also { it.editorKind = kind }

  /**
   * Adds the components to the content pane, packs the window and records it for disposal. The
   * cast needs a root pane container such as JFrame or JDialog.
   */
  private fun <W : Window> W.with(vararg components: Component): W = also { w ->
    components.forEach { (w as javax.swing.RootPaneContainer).contentPane.add(it) }
    w.pack()
    windows.add(w)
  }

  /**
   * When withSession is false, null is passed as the session, which covers a window shown with no
   * client.
   */
  private fun show(window: Window, withSession: Boolean = true): LuxComponentAdapter = TestHost.onEdt {
    LuxHostService.getInstance().showWindow(window, if (withSession) session else null).also { adapters.add(it) }
  }

  @Test
  fun `binder shows accepted components as controls and suppresses editor painting for the binding`() {
    // A panel marked as well controllable that holds a console is expected to become one control.
    val well = JPanel().also { RemoteTransferUIManager.setWellBeControlizable(it); it.add(ConsoleViewImpl(editor())) }
    val shown = editor()
    val input = editor()
    val console = LanguageConsoleImpl(editor(), input)
    val forbidden = ConsoleViewImpl(editor()).also { RemoteTransferUIManager.forbidBeControlizationInLux(it) }
    val forbiddenEditor = editor().also { RemoteTransferUIManager.forbidBeControlizationInLux(it) }
    val browser = JBCefBrowser.MyPanel()
    // The expected controls are the marked panel, the language console, the plain editor through
    // its scroll pane, and the browser panel. The forbidden console, the forbidden editor, the
    // editor already inside a JScrollPane and the diff editor are not.
    val adapter = show(JFrame().with(well, console, forbidden, shown.component, JScrollPane(editor().component), editor(EditorKind.DIFF).component,
                                     forbiddenEditor.component, browser))
    assertEquals(listOf(well, console, shown.scrollPane, browser), adapter.localControls.keys.toList())
    // The shown editor and the console's input editor stop painting while they are bound.
    assertTrue(shown.isPaintingSuppressed && input.isPaintingSuppressed)
    Disposer.dispose(adapter.disposable)
    // Disposing the adapter restores painting, unbinds the adapter and empties its controls.
    assertFalse(shown.isPaintingSuppressed || input.isPaintingSuppressed || adapter.isBound)
    assertTrue(adapter.localControls.isEmpty())
  }

  @Test
  fun `no editor control in modal or settings windows, and none without a session`() {
    // This modal dialog owns the next one, and no control is made for the editor inside that
    // child.
    val owner = JDialog(null as java.awt.Frame?, true).with()
    assertTrue(show(JDialog(owner).with(editor().component)).localControls.isEmpty())
    // The client property marks the frame as a settings host window.
    val settings = JFrame().with(editor().component).also { it.rootPane.putClientProperty(BackendRemoteSettingsHost.SETTINGS_HOST_WINDOW_KEY, true) }
    assertTrue(show(settings).localControls.isEmpty())
    // Without a session, not even a browser panel gives a control.
    assertTrue(show(JFrame().with(JBCefBrowser.MyPanel()), withSession = false).localControls.isEmpty())
  }

  @Test
  fun `flush watchdog flushes a bound window's pending draw operations, not an idle or disposed one`() {
    val client = TestHost.connectTracked()
    // Makes three windows for one client. pending and disposed each get two draw rectangles, and
    // idle gets none.
    val (pending, idle, disposed) = List(3) { TestHost.onEdt { LuxHostService.getInstance().showWindow(JFrame().with(JPanel()), client.session) } }
      .also { adapters.addAll(it) }
    listOf(pending, disposed).forEach { a -> repeat(2) { a.collectDrawOperation(Rectangle(it, it, 4, 4)) } }
    // disposed is dropped before any flush, so its two operations stay collected.
    Disposer.dispose(disposed.disposable)
    val deadline = System.currentTimeMillis() + 10_000
    // Polls for up to ten seconds until pending has been flushed. The extra 200 ms then lets a
    // late flush of the other windows show up.
    while (pending.drawOperationsCollected() > 0 && System.currentTimeMillis() < deadline) Thread.sleep(50)
    Thread.sleep(200)
    assertEquals(listOf(0, 0, 2), listOf(pending, idle, disposed).map { it.drawOperationsCollected() })
    // Only pending reached the client, as one batch of two regions.
    assertEquals(listOf(pending.id to 2), client.luxDrawOperations.map { it.windowId to it.regions.size })
    assertTrue(pending.window.bufferStrategy != null)
  }

  @Test
  fun `client input is converted and dispatched to the target window`() {
    val field = JTextField("ab")
    val panel = JPanel()
    // With a null layout and fixed bounds, the field covers y 0 to 20 and the panel y 20 to 70, so
    // the press at (10, 30) lands in the panel.
    val target = JFrame().with(field, panel).also { it.contentPane.layout = null; field.setBounds(0, 0, 50, 20); panel.setBounds(0, 20, 50, 50); it.setSize(200, 200); it.isVisible = true }
    show(target)
    val heard = ArrayList<Int>()
    field.addKeyListener(object : java.awt.event.KeyAdapter() { override fun keyTyped(e: KeyEvent) { heard.add(e.id) } })
    panel.addMouseListener(object : java.awt.event.MouseAdapter() { override fun mousePressed(e: MouseEvent) { heard.add(e.id) } })
    fun send(event: LxEvent) = TestHost.onEdt { UnattendedHostEventHelper.convertAndDispatchLxEvent(session, event, target) }
    // The typed key goes to the field, which is the event's source.
    assertSame(field, send(LxKeyEvent(KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, 'c', 0))?.source)
    assertEquals(MouseEvent.MOUSE_PRESSED, send(LxMouseEventBase(MouseEvent.MOUSE_PRESSED, 10, 30, MouseEvent.BUTTON1, 1, java.awt.event.InputEvent.BUTTON1_DOWN_MASK))?.id)
    assertEquals(listOf(KeyEvent.KEY_TYPED, MouseEvent.MOUSE_PRESSED), heard)
    assertSame(target, IdeMouseInfoPeer.windowUnderMouse)
    // A key event carrying a mouse id, and an empty input-method event, both give null and reach
    // no listener, as the unchanged count shows.
    assertNull(send(LxKeyEvent(MouseEvent.MOUSE_PRESSED, 0, 'x', 0)))
    assertNull(send(LxInputMethodEvent("", true)))
    assertEquals(2, heard.size)
    // The caret is placed after ab. An input-method event with selectPreviousCharacter then
    // replaces the character before the caret, so ab becomes a followed by the sent character.
    TestHost.onEdt { field.text = "ab"; field.caretPosition = 2 }
    send(LxInputMethodEvent("\u00e9", selectPreviousCharacter = true))
    assertEquals("a\u00e9", field.text)
  }

  @Test
  fun `focus events update the focus peer and resolve the opposite window`() {
    val target = JFrame().with(JPanel())
    val other = show(JFrame().with(JPanel()))
    // Set as the last focused IDE window, so it is the expected opposite for both the IDE frame
    // ref and the non-LUX ref.
    val ide = JFrame().with().also { IdeFocusManager.getGlobalInstance().setLastFocusedIdeWindow(it) }
    val controller = application.getControllerSessionOrNull()!!
    var popupId = -1
    // Records the data id of each popup shown for the controller session, or -1 if it has none, so
    // the popup ref below can name it.
    BackendPopupModelHost.getInstance(controller).uiModel.activePopups.view(com.jetbrains.rd.util.lifetime.Lifetime.Eternal.createNested()) { _, _, p -> popupId = p.dataId.valueOrNull ?: -1 }
    // Shown under the controller's client id, so it appears in that session's active popups.
    TestHost.onEdt { ClientId.withClientId(controller.clientId) { (JBPopupFactory.getInstance().createPopupChooserBuilder(JList(arrayOf("a"))).createPopup() as AbstractPopup).showInFocusCenter() } }
    val peer = IdeToolkit.getInstance().keyboardFocusManagerPeer
    fun focus(id: Int, ref: com.jetbrains.rd.ide.model.LxWindowRef?) =
      TestHost.onEdt { UnattendedHostEventHelper.convertAndDispatchLxEvent(session, LxWindowEvent(id, ref), target) as WindowEvent }.oppositeWindow
    assertSame(ide, focus(WindowEvent.WINDOW_GAINED_FOCUS, LxIdeFrameRef()))
    // Gaining focus makes target the peer's focused window.
    assertSame(target, peer.getCurrentFocusedWindow())
    assertSame(ide, focus(WindowEvent.WINDOW_GAINED_FOCUS, LxNonLuxWindowRef()))
    assertSame(other.window, focus(WindowEvent.WINDOW_GAINED_FOCUS, LxLuxWindowRef(other.id)))
    // A known popup id resolves to its backend popup window.
    assertTrue(focus(WindowEvent.WINDOW_GAINED_FOCUS, LxPopupWindowRef(popupId)) is BackendPopupWindow)
    // An unknown popup id gives no opposite window, and losing focus clears the peer's focused
    // window.
    assertNull(focus(WindowEvent.WINDOW_LOST_FOCUS, LxPopupWindowRef(-1)))
    assertNull(peer.getCurrentFocusedWindow())
    // An unknown LUX window id also gives no opposite window.
    assertNull(focus(WindowEvent.WINDOW_LOST_FOCUS, LxLuxWindowRef(-1)))
  }

  @Test
  fun `a client's mouse exit from a shown window is dispatched and returned`() {
    // The frame is made visible on the EDT before it is shown to the client.
    val target = JFrame().with(JPanel()).also { TestHost.onEdt { it.isVisible = true } }
    show(target)
    val exit = LxMouseEventBase(MouseEvent.MOUSE_EXITED, 1, 1, 0, 0, 0)
    // The converted exit event keeps the MOUSE_EXITED id.
    assertEquals(MouseEvent.MOUSE_EXITED, TestHost.onEdt { UnattendedHostEventHelper.convertAndDispatchLxEvent(session, exit, target) }?.id)
  }
}
