/*
 * Tests the backend popup factory for a remote controller client. It checks how popups and
 * balloons are published into the client's popup UI model with a position context, and how they
 * close from either side. It also checks that chooser builder settings and callbacks carry over to
 * the popup. The Client helper connects a tracked controller and mirrors the model into two lists.
 * popups keeps every id and model in show order, and balloonIds keeps only live balloons. Factory
 * calls go through run, so they happen under the client's id. Outside it, the factory returns the
 * platform popup.
 */
package com.jetbrains.rdserver.ui.popup

import com.intellij.codeWithMe.ClientId
import com.intellij.notification.impl.NotificationsManagerImpl
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.actionSystem.SimpleDataContext
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.ex.EditorGutterComponentEx
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.ui.popup.*
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.impl.status.InfoAndProgressPanel
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.popup.AbstractPopup
import com.jetbrains.rd.ide.model.*
import com.jetbrains.rd.ui.bindable.ConverterStorage
import com.jetbrains.rdserver.editors.BackendEditorHost
import com.jetbrains.rdserver.ui.feelLuckUi.BackendFeelLuckyUiHelper
import com.jetbrains.thinclient.ThinClient
import java.awt.Point
import javax.swing.*
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import testHost.TestHost

class PopupsTest {
  @AfterEach
  fun disconnect() = TestHost.disconnectTracked()

  private class Client {
    val client: ThinClient = TestHost.connectTracked(ClientKind.CONTROLLER)
    val session = client.session!!
    // Every popup ever published, in show order. Entries stay after removal, so tests use the last
    // one.
    val popups = ArrayList<Pair<Int, BeAbstractPopup>>()
    // Live balloon ids only: an id is removed when its model entry terminates.
    val balloonIds = ArrayList<Int>()

    init {
      client.popupUiModel.activePopups.view(client.lifetime) { _, id, popup -> popups.add(id to popup) }
      client.popupUiModel.beBalloons.view(client.lifetime) { entry, id, _ -> balloonIds.add(id); entry.onTermination { balloonIds.remove(id) } }
    }

    // Runs the block on the factory with the session's client id set, which is what yields backend
    // popups.
    fun <T> run(block: JBPopupFactory.() -> T): T = ClientId.withClientId(session.clientId) { JBPopupFactory.getInstance().block() }

    fun popup(): BackendBeAbstractPopup = run { createComponentPopup(JLabel("popup")) as BackendBeAbstractPopup }

    // Each editor gets its own file, named after the current popup count, and is bound to the
    // session so editor contexts can refer to it.
    fun editor(): EditorImpl = (EditorFactory.getInstance().createEditor(FileDocumentManager.getInstance().getDocument(VirtualFile("/p${popups.size}.kt", "x\n"))) as EditorImpl)
      .also { BackendEditorHost.getInstance(session).bindEditor(it, TestHost.project) }
  }

  /**
   * Drops the BePopupPosition prefix, so BePopupPositionFocusContext reads as FocusContext.
   */
  private fun name(any: Any?) = any!!.javaClass.simpleName.removePrefix("BePopupPosition")

  @Test
  fun `each show variant publishes its context once, and the client, cancel or dispose close it`() {
    val c = Client()
    // Stored in the session's converter storage, so showing underneath it or centred on it gives a
    // component context.
    val known = JPanel().also { ConverterStorage.getInstance(c.session).storeComponent(it, it, c.client.lifetime) }
    val editor = c.editor()
    val shows = listOf<(BackendBeAbstractPopup) -> Unit>(
      { it.showUnderneathOf(known) }, { it.showInCenterOf(known) }, { it.show(RelativePoint(JPanel(), Point(3, 4))) },
      { it.showInBestPositionFor(SimpleDataContext.of(mapOf(PlatformCoreDataKeys.CONTEXT_COMPONENT to JPanel()))) },
      { it.showInBestPositionFor(editor) }, { it.showInScreenCoordinates(known, Point(1, 2)) }, { it.showInFocusCenter() },
      { it.showCenteredInCurrentWindow(TestHost.project) })
    // Each variant shows a fresh popup, so exactly one context is published per variant.
    shows.forEach { it(c.popup()) }
    assertEquals(listOf("ComponentContext", "ComponentContext", "ScreenPointContext", "DataContextContext", "EditorContext", "ScreenPointContext", "FocusContext", "ActiveWindowContext"),
                 c.popups.map { name(it.second.context) })
    // An unstored component gives a screen point context that carries the relative point's 3 and
    // 4.
    assertEquals(BePopupPositionScreenPointContext(3, 4), c.popups[2].second.context)

    // The first close removes the model entry from the client side. cancel and dispose close from
    // the host side.
    val closes = listOf<(BackendBeAbstractPopup) -> Unit>({ c.client.popupUiModel.activePopups.remove(c.popups.last().first) }, { it.cancel() }, { it.dispose() })
    for (close in closes) {
      var finals = 0
      // The final runnable counts completed closes. Each close path must run it exactly once, hide
      // the popup and remove its model entry.
      val popup = c.popup().also { it.setFinalRunnable { finals++ }; it.showInFocusCenter() }
      assertTrue(popup.isVisible())
      close(popup)
      assertEquals(1, finals)
      assertFalse(popup.isVisible())
      assertNull(c.client.popupUiModel.activePopups[c.popups.last().first])
    }
  }

  @Test
  fun `the chooser builder's settings reach the popup it creates`() {
    val c = Client()
    val list = JList(arrayOf("a", "b"))
    val chosen = ArrayList<String>()
    // Created under the client id, so the builder is a PopupChooserBuilder.
    val builder = c.run { createPopupChooserBuilder(list) } as PopupChooserBuilder<String>
    builder.setTitle("Pick").setAdText("hint").setCancelOnClickOutside(false).setItemChosenCallback(com.intellij.util.Consumer<String> { chosen.add(it) })
    val popup = c.run { builder.createPopup() } as BackendBeAbstractPopup
    // setCancelOnClickOutside(false) makes the created popup persistent.
    assertTrue(popup.isPersistent())
    popup.showInFocusCenter()
    val model = c.popups.single().second
    assertEquals(listOf("Pick", "hint", false), listOf(model.title, model.adText, model.cancelOnClickOutside))
    // A double click chooses the list's current selection b, calls the chosen callback once and
    // closes the popup.
    list.selectedIndex = 1
    model.content.doubleClick.fire(Unit)
    assertEquals(listOf("b"), chosen)
    assertFalse(popup.isVisible())
  }

  @Test
  fun `moving a chooser's selection calls the item-selected callback while the popup lives`() {
    val c = Client()
    val list = JList(arrayOf("a", "b"))
    val selected = ArrayList<String>()
    val builder = c.run { createPopupChooserBuilder(list) } as PopupChooserBuilder<String>
    builder.setItemSelectedCallback(com.intellij.util.Consumer<String> { selected.add(it) })
    val popup = c.run { builder.createPopup() } as BackendBeAbstractPopup
    popup.showInFocusCenter()
    // Moving the selection while the popup is shown reaches the callback. After cancel it no
    // longer does, so only b is recorded.
    list.selectedIndex = 1
    popup.cancel()
    list.selectedIndex = 0
    assertEquals(listOf("b"), selected)
  }

  @Test
  fun `the factory gives the platform popup to a local client or where component popups are allowed`() {
    val c = Client()
    // Without a client id, the factory returns the platform popup.
    assertTrue(JBPopupFactory.getInstance().createComponentPopup(JPanel()) !is BackendBeAbstractPopup)
    // Inside allowComponentPopup, even the client's call gets a platform AbstractPopup.
    val allowed = c.run { BackendFeelLuckyUiHelper.getInstance(c.session).allowComponentPopup { createComponentPopup(JPanel()) } }
    assertTrue(allowed is AbstractPopup && allowed !is BackendBeAbstractPopup)
  }

  @Test
  fun `the first position context wins`() {
    val c = Client()
    val popup = c.popup()
    popup.showInFocusCenter()
    // The second show adds another entry to popups, but its context stays the focus context from
    // the first show.
    popup.showInScreenCoordinates(JPanel(), Point(1, 1))
    assertEquals(listOf("FocusContext", "FocusContext"), c.popups.map { name(it.second.context) })
  }

  @Test
  fun `balloons go where they point, skip fakes and second shows, and close once`() {
    val c = Client()
    val editor = c.editor()
    val closed = ArrayList<Boolean>()
    // Builds a balloon under the client id, optionally tagging its label with a client property,
    // and records isOk for each close.
    fun balloon(flag: Any? = null) = c.run { createBalloonBuilder(JLabel("b").also { if (flag != null) it.putClientProperty(flag, true) }).createBalloon() }
      .also { it.addListener(object : JBPopupListener { override fun onClosed(event: LightweightWindowEvent) { closed.add(event.isOk) } }) }
    // Each balloon's context is read from the model entry with the newest live id, right after it
    // is shown.
    val contexts = listOf(RelativePoint(editor.getContentComponent(), Point(0, 0)), RelativePoint(EditorGutterComponentEx(editor), Point(0, 33)), RelativePoint(JPanel(), Point(2, 2)))
      .map { point -> balloon().also { it.show(point, Balloon.Position.below) } to c.client.popupUiModel.beBalloons[c.balloonIds.last()]!!.context.value }
    val id = BackendEditorHost.textControlIdForSession(editor, c.session)!!
    // The editor's content component gives an editor context, and the gutter point gives a gutter
    // context. An unstored panel gives a screen point at 2, 2. All three keep the Below position.
    assertEquals(listOf(BePopupPositionEditorContext(id, BeBalloonPosition.Below), BePopupPositionEditorGutterContext(2, 0, id, BeBalloonPosition.Below),
                        BePopupPositionScreenPointContext(2, 2, BeBalloonPosition.Below)), contexts.map { it.second })
    // Fake and notification balloons, a balloon on a hidden component, and a second show of a
    // shown balloon publish nothing, so only three ids stay live.
    balloon(InfoAndProgressPanel.FAKE_BALLOON).show(RelativePoint(JPanel(), Point()), null)
    balloon(NotificationsManagerImpl.NOTIFICATION_BALLOON_FLAG).show(RelativePoint(JPanel(), Point()), null)
    balloon().show(RelativePoint(JPanel().also { it.isVisible = false }, Point()), null)
    contexts[2].first.show(RelativePoint(JPanel(), Point()), null)
    assertEquals(3, c.balloonIds.size)
    // The ignored second show leaves that balloon not faded out.
    assertFalse(contexts[2].first.wasFadedOut())

    // Hiding with true from the client drops the first balloon's entry, so the remove that follows
    // takes the second balloon's id. The host then hides the third balloon twice, but the repeat
    // adds no close. That leaves the closes true, false, false.
    c.client.popupUiModel.beBalloons[c.balloonIds.first()]!!.hideWithResult.fire(true)
    c.client.popupUiModel.beBalloons.remove(c.balloonIds.first())
    contexts[2].first.hide()
    contexts[2].first.hide(true)
    assertEquals(listOf(true, false, false), closed)
    assertTrue(c.balloonIds.isEmpty() && contexts.all { it.first.isDisposed() && it.first.wasFadedOut() })
  }
}
