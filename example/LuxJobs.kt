/*
 * Exercises the Lux host service for one thin client in three stages and prints what each stage
 * observes. The first stage runs on the Swing thread. It shows a frame that mixes console, editor,
 * scroll-pane, diff-editor and browser components, reports which ones the returned adapter binds
 * and which editors have painting suppressed, then binds a modal dialog and a frame with no
 * session. The second stage queues draw operations on three adapters and polls until the first
 * adapter has flushed. The third stage sends converted key, mouse, input-method and window-focus
 * events to a visible frame. Adapters are released through Disposer, and the stage-two windows are
 * disposed at the very end.
 */
package example

import com.intellij.codeWithMe.ClientId
import com.intellij.execution.console.LanguageConsoleImpl
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.IdeFocusManager
import com.intellij.platform.impl.toolkit.IdeToolkit
import com.intellij.ui.RemoteTransferUIManager
import com.intellij.ui.jcef.JBCefBrowser
import com.intellij.ui.popup.AbstractPopup
import com.jetbrains.rd.ide.model.LxIdeFrameRef
import com.jetbrains.rd.ide.model.LxInputMethodEvent
import com.jetbrains.rd.ide.model.LxKeyEvent
import com.jetbrains.rd.ide.model.LxLuxWindowRef
import com.jetbrains.rd.ide.model.LxMouseEventBase
import com.jetbrains.rd.ide.model.LxPopupWindowRef
import com.jetbrains.rd.ide.model.LxWindowEvent
import com.jetbrains.rd.ui.bindable.ConverterStorage
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.lux.services.LuxHostService
import com.jetbrains.rdserver.lux.util.UnattendedHostEventHelper
import com.jetbrains.thinclient.ThinClient
import java.awt.Rectangle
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

object LuxJobs {
  /**
   * Each call builds a new editor over its own document holding 'text'. The kind defaults to
   * MAIN_EDITOR and is set to DIFF for one component in run.
   */
  private fun editor(kind: EditorKind = EditorKind.MAIN_EDITOR) = EditorImpl(DocumentImpl("text")).also { it.editorKind = kind }

  /**
   * Adds the components to the content pane in order and packs the frame so it has a size.
   */
  private fun frame(vararg components: java.awt.Component) = JFrame().also { f -> components.forEach { f.contentPane.add(it) }; f.pack() }

  fun run(client: ThinClient) {
    // Needs a connected client: the !! throws if the session is absent.
    val session = client.session!!
    val host = LuxHostService.getInstance()
    // invokeAndWait blocks the caller until this Swing-thread block finishes, so every window here
    // is bound and released before the draw stage starts.
    SwingUtilities.invokeAndWait {
      // This panel is marked with setWellBeControlizable and holds a console, while 'forbidden'
      // below gets forbidBeControlizationInLux; the printed bound list shows how the adapter
      // handles each.
      val well = JPanel().also { RemoteTransferUIManager.setWellBeControlizable(it); it.add(ConsoleViewImpl(editor())) }
      val shown = editor()
      val consoleEditor = editor()
      val console = LanguageConsoleImpl(editor(), consoleEditor)
      val forbidden = ConsoleViewImpl(editor()).also { RemoteTransferUIManager.forbidBeControlizationInLux(it) }
      val scrolled = editor()
      val window = frame(well, console, forbidden, shown.component, JScrollPane(scrolled.component), editor(EditorKind.DIFF).component, JBCefBrowser.MyPanel())
      val adapter = host.showWindow(window, session)
      // Names each bound local control by class. The main editor's own scroll pane is named
      // explicitly so it stands apart from the JScrollPane that wraps the 'scrolled' editor.
      val bound = adapter.localControls.keys.map { if (it === shown.scrollPane) "editor scroll pane" else it.javaClass.simpleName }
      // Read while the adapter is still alive; the shown editor's flag is read again after dispose
      // so the printout can compare the two.
      val suppressed = listOf(shown, consoleEditor, scrolled).map { it.isPaintingSuppressed }
      Disposer.dispose(adapter.disposable)
      // A modal JDialog with no owner frame, and a frame bound with a null session, are shown only
      // so their bound-control counts can be printed; both are disposed right after.
      val modal = host.showWindow(JDialog(null as java.awt.Frame?, true).also { it.contentPane.add(editor().component) }, session)
      val noSession = host.showWindow(frame(ConsoleViewImpl(editor())), null)
      println("lux binder: bound $bound; painting suppressed (editor, console input, scrolled) $suppressed, after dispose ${shown.isPaintingSuppressed}; " +
              "modal dialog editor bound ${modal.localControls.size}, no session bound ${noSession.localControls.size}")
      listOf(modal, noSession).forEach { Disposer.dispose(it.disposable) }
    }

    // Creates three adapters. The first and third (pending = true) each get three 10x10 draw
    // regions queued at offsets 0, 1 and 2; the second gets none. Each window is bound on the
    // Swing thread, but draw operations are collected from the calling thread.
    val adapters = listOf(true, false, true).map { pending ->
      lateinit var adapter: com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
      SwingUtilities.invokeAndWait { adapter = host.showWindow(frame(JPanel()), session) }
      if (pending) repeat(3) { adapter.collectDrawOperation(Rectangle(it, it, 10, 10)) }
      adapter
    }
    // Disposing the third adapter before the wait lets the printout compare a pending, an idle and
    // a disposed adapter.
    Disposer.dispose(adapters[2].disposable)
    val deadline = System.currentTimeMillis() + 10_000
    // Polls every 50 ms for up to 10 s until the first adapter's collected count reaches 0. On
    // timeout the loop simply ends and the remaining count is printed.
    while (adapters[0].drawOperationsCollected() > 0 && System.currentTimeMillis() < deadline) Thread.sleep(50)
    println("flush watchdog: pending left (pending, idle, disposed) ${adapters.map { it.drawOperationsCollected() }}; " +
            "client got ${client.luxDrawOperations.map { "window ${it.windowId}: ${it.regions.size} ops" }}; buffer strategy ${adapters[0].window.bufferStrategy != null}")

    SwingUtilities.invokeAndWait {
      val field = JTextField("ab")
      // The target frame is made visible before binding, unlike the other frames here.
      val target = frame(field).also { it.isVisible = true }
      val adapter = host.showWindow(target, session)
      val other = host.showWindow(frame(JPanel()), session)
      // Registered as the last focused IDE window; the focus check below expects this frame as the
      // opposite window for an LxIdeFrameRef.
      val ide = frame(JPanel()).also { IdeFocusManager.getGlobalInstance().setLastFocusedIdeWindow(it) }
      var popupId = -1
      // Created under the session's client id. The activePopups view records the data id of a
      // popup published while the chooser is shown, and popupId stays -1 if none is.
      val chooser = ClientId.withClientId(session.clientId) { JBPopupFactory.getInstance().createPopupChooserBuilder(JList(arrayOf("a"))).createPopup() as AbstractPopup }
      // The lifetime ends when using returns, so only publications during showInFocusCenter update
      // popupId.
      Lifetime.using { lt -> client.popupUiModel.activePopups.view(lt) { _, _, p -> popupId = p.dataId.valueOrNull ?: -1 }; chooser.showInFocusCenter() }
      // Converts the event for this session and dispatches it against target, returning the
      // converted AWT event; the casts below assume the matching event type.
      fun send(event: com.jetbrains.rd.ide.model.LxEvent) = UnattendedHostEventHelper.convertAndDispatchLxEvent(session, event, target)
      val key = send(LxKeyEvent(KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, 'c', 0))
      val mouse = send(LxMouseEventBase(MouseEvent.MOUSE_PRESSED, 5, 5, MouseEvent.BUTTON1, 1, java.awt.event.InputEvent.BUTTON1_DOWN_MASK)) as MouseEvent
      // Puts the caret after 'ab', so the input-method event that selects the previous character
      // works on 'b'; the printed field text shows the outcome.
      field.caretPosition = 2
      send(LxInputMethodEvent("\u00e9", selectPreviousCharacter = true))
      // For each of the three window-reference kinds, sends a focus-gained event and checks by
      // identity that its opposite window is the expected one: the IDE frame, the other Lux
      // window, or the component stored for popupId. The !! throws if that id resolves to nothing.
      val opposite = listOf(LxIdeFrameRef() to ide, LxLuxWindowRef(other.id) to other.window,
                            LxPopupWindowRef(popupId) to ConverterStorage.getInstance(session).tryGetComponentByDataId(popupId)!!).map { (ref, window) ->
        val event = send(LxWindowEvent(WindowEvent.WINDOW_GAINED_FOCUS, ref)) as WindowEvent
        "${ref.javaClass.simpleName}=${event.oppositeWindow === window}"
      }
      val focused = IdeToolkit.getInstance().keyboardFocusManagerPeer.getCurrentFocusedWindow() === target
      // A key event built with a mouse event id; its return value is printed as the unconvertible
      // case.
      val bad = send(LxKeyEvent(MouseEvent.MOUSE_PRESSED, 0, 'x', 0))
      println("client input: key ${(key as KeyEvent).keyChar} to ${key.source.javaClass.simpleName}, mouse ${mouse.id == MouseEvent.MOUSE_PRESSED} at ${mouse.point.x},${mouse.point.y}; " +
              "accent over previous char: '${field.text}'; focus opposite $opposite, focus peer window is target $focused; unconvertible returned $bad")
      // Adapters are disposed before the popup and frames they refer to.
      listOf(adapter, other).forEach { Disposer.dispose(it.disposable) }
      chooser.dispose()
      listOf(target, ide).forEach { it.dispose() }
    }
    // Releases every stage-two adapter, including the third, then disposes its window.
    adapters.forEach { Disposer.dispose(it.disposable); it.window.dispose() }
  }
}
