/*
 * Drives the backend popup, balloon and tool-window layers for one controller client and prints
 * what the client-side models record. The popup and balloon checks subscribe to the client's popup
 * model before anything is shown, so each published popup or balloon is captured with its id and
 * later read for its position context. All of these calls run under the session's client id. Tool
 * windows are then registered from the client side with a factory that counts its calls, and
 * followed through show, activate, client-driven changes, hide and removal. Last, extractor
 * extensions are registered and the tool-window mode is printed for the controller and for a
 * temporary guest.
 */
package example

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.actionSystem.SimpleDataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.VisualPosition
import com.intellij.openapi.editor.ex.EditorGutterComponentEx
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.BalloonListener
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowEP
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.impl.status.InfoAndProgressPanel
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.content.Content
import com.intellij.ui.popup.PopupFactoryImpl
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorEP
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorMode
import com.intellij.ui.viewModel.extraction.ToolWindowViewModelExtractor
import com.intellij.ui.viewModel.extraction.ViewModelToolWindowFactory
import com.jetbrains.ide.model.uiautomation.BeToolWindow
import com.jetbrains.ide.model.uiautomation.BeToolWindowPosition
import com.jetbrains.rd.ide.model.BeAbstractPopup
import com.jetbrains.rd.ui.bindable.ConverterStorage
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.editors.BackendEditorHost
import com.jetbrains.rdserver.toolWindow.BackendServerToolWindowManager
import com.jetbrains.rdserver.toolWindow.BackendToolWindowModeProvider
import com.jetbrains.rdserver.ui.popup.BackendBeAbstractPopup
import com.jetbrains.rdserver.ui.popup.RdBalloon
import com.jetbrains.thinclient.ThinClient
import java.awt.Point
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel

/**
 * Adds one 'Demo' label content when asked for content, and counts content creation and
 * initialisation in shared companion counters for the tool-window printout.
 */
class DemoToolWindowFactory : ViewModelToolWindowFactory {
  override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
    created++
    toolWindow.contentManager.addContent(Content(JLabel("demo"), "Demo"))
  }

  override fun init(toolWindow: ToolWindow) {
    initialised++
  }

  companion object {
    /**
     * Shared by all instances and never reset, so the counts cover every call in the process.
     */
    var created = 0
    var initialised = 0
  }
}

object PopupsToolWindowsJobs {
  /**
   * Short class name of a position context with the 'BePopupPosition' prefix dropped; null gives
   * null.
   */
  private fun name(any: Any?) = any?.javaClass?.simpleName?.removePrefix("BePopupPosition")

  fun run(project: Project, client: ThinClient) {
    val session = client.session!!
    // Reuses the project's existing session if there is one, otherwise opens the project for this
    // client.
    val projectSession = session.projectSessions.firstOrNull { it.project == project } ?: client.openProject(project)
    val published = ArrayList<Pair<Int, BeAbstractPopup>>()
    var removed = 0
    // Subscribed before any popup is shown, so each published popup is appended with its id and
    // each terminated entry increments removed. published.last() is therefore the most recently
    // published popup.
    client.popupUiModel.activePopups.view(client.lifetime) { entry, id, popup -> published.add(id to popup); entry.onTermination { removed++ } }
    val document = FileDocumentManager.getInstance().getDocument(VirtualFile("/src/Popup.kt", "fun main() {}\n"))
    val editor = EditorFactory.getInstance().createEditor(document) as EditorImpl
    // Binds the editor for this session before it serves as a popup and balloon anchor.
    BackendEditorHost.getInstance(session).bindEditor(editor, project)
    val anchor = JPanel()
    // Stored in the converter storage for the client lifetime before it anchors the 'under',
    // 'centred' and 'screen' variants and the fake balloon.
    ConverterStorage.getInstance(session).storeComponent(anchor, anchor, client.lifetime)

    ClientId.withClientId(session.clientId) {
      val factory = JBPopupFactory.getInstance()
      fun popup() = factory.createComponentPopup(JLabel("popup")) as BackendBeAbstractPopup
      // linkedMapOf keeps insertion order, so the printed label=context pairs follow this list.
      val variants = linkedMapOf<String, (BackendBeAbstractPopup) -> Unit>(
        "under" to { it.showUnderneathOf(anchor) },
        "centred" to { it.showInCenterOf(anchor) },
        "point" to { it.show(RelativePoint(JPanel(), Point(5, 5))) },
        "data" to { it.showInBestPositionFor(SimpleDataContext.of(mapOf(PlatformCoreDataKeys.CONTEXT_COMPONENT to JPanel()))) },
        "editor" to { it.showInBestPositionFor(editor) },
        "screen" to { it.showInScreenCoordinates(anchor, Point(100, 200)) },
        "focus" to { it.showInFocusCenter() },
        "window" to { it.showCenteredInCurrentWindow(project) },
      )
      // Each variant shows a new popup and reads the context of the last published model. If a
      // variant publishes nothing, its label repeats the previous popup's context, and last()
      // throws if nothing was published at all.
      val shown = variants.map { (label, show) -> show(popup()); "$label=${name(published.last().second.context)}" }
      // finals[i] counts how many times closer i runs the popup's final runnable.
      val finals = IntArray(3)
      // Three ways to close: the client removes the newest published entry, the host cancels, or
      // the host disposes.
      val closers = listOf<(BackendBeAbstractPopup) -> Unit>(
        { client.popupUiModel.activePopups.remove(published.last().first) }, { it.cancel() }, { it.dispose() })
      closers.forEachIndexed { i, close ->
        val p = popup().also { it.setFinalRunnable { finals[i]++ }; it.showInFocusCenter() }
        close(p)
      }
      // 'each once' compares the number of distinct models with the number of recorded entries, so
      // a model published twice prints false. 'still shown' is published entries minus terminated
      // ones.
      println("show popup: ${shown.joinToString(" ")}; published ${published.size}, each once: ${published.map { it.second }.distinct().size == published.size}; " +
              "final runnable after client close/cancel/dispose: ${finals.joinToString("/")}; still shown ${published.size - removed}")

      val list = JList(arrayOf("alpha", "beta"))
      val chosen = ArrayList<String>()
      // The cast to PopupChooserBuilder gives access to title, ad text and click-outside settings;
      // all three are read back from the published model below.
      val builder = factory.createPopupChooserBuilder(list)
      (builder as com.intellij.openapi.ui.popup.PopupChooserBuilder<String>).setTitle("Pick")
        .setAdText("Enter to choose").setCancelOnClickOutside(false).setItemChosenCallback(com.intellij.util.Consumer<String> { chosen.add(it) })
      val chooser = builder.createPopup() as BackendBeAbstractPopup
      chooser.showInFocusCenter()
      // The chooser's published model. Selecting index 1 and firing the content's doubleClick
      // simulates a client double click on 'beta', and chosen collects what the callback receives.
      val model = published.last().second
      list.selectedIndex = 1
      model.content.doubleClick.fire(Unit)
      println("list chooser: ${builder.javaClass.simpleName} made ${chooser.javaClass.simpleName}: title=${model.title} ad=${model.adText} " +
              "cancelOnClickOutside=${model.cancelOnClickOutside} content=${model.content.javaClass.simpleName}; chose $chosen, closed=${!chooser.isVisible()}")

      val balloons = client.popupUiModel.beBalloons
      val balloonIds = ArrayList<Int>()
      // Keeps the ids of live balloons in publication order and drops terminated ones, so first()
      // is the oldest still published and last() the newest.
      balloons.view(client.lifetime) { entry, id, _ -> balloonIds.add(id); entry.onTermination { balloonIds.remove(id) } }
      var shownCount = 0
      // Counts every balloonShown message published on the application bus.
      ApplicationManager.getApplication().messageBus.connect(Disposable {}).subscribe(BalloonListener.TOPIC, object : BalloonListener {
        override fun balloonShown(balloon: Balloon) { shownCount++ }
      })
      val closed = ArrayList<Boolean>()
      // With fake = true the label carries the FAKE_BALLOON client property. Each balloon appends
      // onClosed's isOk to closed, in the order the balloons close.
      fun balloon(fake: Boolean = false) = factory.createBalloonBuilder(JLabel("saved").also { if (fake) it.putClientProperty(InfoAndProgressPanel.FAKE_BALLOON, true) })
        .setTitle("Note").createBalloon().also { it.addListener(object : JBPopupListener { override fun onClosed(event: LightweightWindowEvent) { closed.add(event.isOk) } }) }
      val contexts = ArrayList<String>()
      // Shows above the point and records the context of the newest published balloon; last() and
      // the !! throw if showing published nothing.
      fun show(b: Balloon, point: RelativePoint) { b.show(point, Balloon.Position.above); contexts.add(name(balloons[balloonIds.last()]!!.context.value)!!) }
      val inEditor = balloon().also { show(it, RelativePoint(editor.getContentComponent(), Point(16, 32))) }
      // Puts VisualPosition(0, 4) on the editor as the anchor popup position, so the second editor
      // balloon is shown with this user data and the first without it.
      editor.putUserData(PopupFactoryImpl.ANCHOR_POPUP_POSITION, VisualPosition(0, 4))
      val anchored = balloon().also { show(it, RelativePoint(editor.getContentComponent(), Point(0, 0))) }
      val gutter = balloon().also { show(it, RelativePoint(EditorGutterComponentEx(editor), Point(0, 20))) }
      val atPoint = balloon().also { show(it, RelativePoint(JPanel(), Point(7, 8))) }
      // skipped is true only if neither the fake balloon nor the second show of atPoint adds a
      // published id.
      val before = balloonIds.size
      balloon(fake = true).show(RelativePoint(anchor, Point(0, 0)), Balloon.Position.below)
      atPoint.show(RelativePoint(anchor, Point(0, 0)), Balloon.Position.below)
      val skipped = balloonIds.size == before
      // The client closes two balloons: it fires hideWithResult(true) on the oldest published one,
      // then removes whichever id is oldest after that.
      balloons[balloonIds.first()]!!.hideWithResult.fire(true)
      balloons.remove(balloonIds.first())
      // The host hides gutter twice; closed shows how many close events that produces.
      gutter.hide()
      gutter.hide()
      atPoint.dispose()
      println("balloons: $contexts; fake and second show skipped: $skipped; shown told $shownCount; closed by client ok/removed, host hide twice, dispose: $closed; " +
              "left ${balloonIds.size}, disposed ${listOf(inEditor, anchored, gutter, atPoint).count { (it as RdBalloon).isDisposed() }}")

      // The cast assumes the backend implementation of the tool-window manager.
      val manager = ToolWindowManager.getInstance(project) as BackendServerToolWindowManager
      // Declares a 'Demo' tool-window extension that names DemoToolWindowFactory, before the
      // client registers a window with that id.
      ToolWindowEP.EP_NAME.registerExtension(ToolWindowEP("Demo", DemoToolWindowFactory::class.java.name))
      val toolModel = BeToolWindow("Demo", BeToolWindowPosition.Left)
      // Nested in Eternal so that terminating it at the end ends only this client tool window's
      // lifetime.
      val window = Lifetime.Eternal.createNested()
      // The !! throws if registration returns null.
      val tw = manager.registerClientToolWindow(projectSession, "Demo", toolModel, window)!!
      val stripe = tw.isShowStripeButton
      // The host's own registration of 'Demo' hides its stripe button, so the client window's flag
      // can be compared before and after.
      manager.registerToolWindow("Demo").isShowStripeButton = false
      val stripes = "stripe button $stripe, ${tw.isShowStripeButton} once the host's own is hidden"
      tw.show(null)
      val visible = tw.isVisible
      tw.activate(null, true, true)
      val active = tw.isActive
      // Both changes are made on the client model; 'followed' then reads the host window's anchor,
      // stripe title and title.
      toolModel.position = BeToolWindowPosition.Right
      toolModel.title.text.set("Demo (client)")
      val followed = "${tw.anchor} '${tw.stripeTitle}' title=${tw.title}"
      tw.hide(null)
      val hidden = !tw.isVisible && !tw.isActive
      tw.show(null)
      // Shown again so removal starts from a visible window. 'removed' checks by identity that the
      // manager no longer returns this window for 'Demo'.
      tw.remove()
      println("client tool windows: shown=$visible active=$active, follows client: $followed; hidden=$hidden; $stripes; content created ${DemoToolWindowFactory.created}, " +
              "factory initialised ${DemoToolWindowFactory.initialised}; removed=${manager.getToolWindow("Demo") !== tw}")
      window.terminate()
    }

    // Three extractor sources are set up: a MIRROR extractor for 'Extracted', an UNSUPPORTED one
    // for 'Unsupported', and a declared FALLBACK entry for 'Declared'. None of them matches
    // 'Demo', 'Project' or null.
    ToolWindowViewModelExtractor.EP_NAME.registerExtension(object : ToolWindowViewModelExtractor {
      override val mode = ToolWindowExtractorMode.MIRROR
      override fun isApplicable(toolWindowId: String) = toolWindowId == "Extracted"
    })
    ToolWindowViewModelExtractor.EP_NAME.registerExtension(object : ToolWindowViewModelExtractor {
      override val mode = ToolWindowExtractorMode.UNSUPPORTED
      override fun isApplicable(toolWindowId: String) = toolWindowId == "Unsupported"
    })
    ToolWindowExtractorEP.EP_NAME.registerExtension(ToolWindowExtractorEP("Declared", ToolWindowExtractorMode.FALLBACK))
    // Connected only for the mode comparison and disconnected after printing.
    val guest = ThinClient("popup-guest", ClientKind.GUEST).also { it.connect() }
    val guestSession = guest.openProject(project)
    // Each id prints the controller's mode and the guest's mode, separated by '/'.
    val modes = listOf(null, "Extracted", "Declared", "Demo", "Project", "Unsupported").joinToString(" ") { id ->
      "$id=${BackendToolWindowModeProvider.getBackendToolWindowMode(id, projectSession)}/${BackendToolWindowModeProvider.getBackendToolWindowMode(id, guestSession)}"
    }
    println("tool window mode (controller/guest): $modes")
    guest.disconnect()
  }
}
