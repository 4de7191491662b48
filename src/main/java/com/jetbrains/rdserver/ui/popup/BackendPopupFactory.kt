/*
 * Chooses, on each call, between the platform's popups and client-shown ones by looking up the
 * session of the current client id. A remote session gets popups built from popup settings and a
 * content provider, and balloons built from balloon settings. Otherwise the platform's own popup
 * and chooser builder are returned.
 */
package com.jetbrains.rdserver.ui.popup

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.BalloonBuilder
import com.intellij.openapi.ui.popup.IPopupChooserBuilder
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.ui.popup.PopupChooserBuilder
import com.intellij.ui.popup.AbstractPopup
import com.jetbrains.rdserver.ui.feelLuckUi.BackendFeelLuckyUiHelper
import com.jetbrains.rdserver.ui.popup.settings.BeLuxPopupContentProvider
import com.jetbrains.rdserver.ui.popup.settings.BePopupSettings
import com.jetbrains.rdserver.ui.popup.settings.RdBalloonSettings
import javax.swing.JComponent
import javax.swing.JList

// The popup factory of the host: for the current remote client it hands out popups and balloons the client shows.
class BackendPopupFactory : JBPopupFactory() {
  /**
   * Null for a local session, or when the current client id has no session.
   */
  private val remoteSession: ClientAppSession?
    get() = ClientSessionsManager.getAppSession(ClientId.current)?.takeIf { it.isRemote }

  override fun createComponentPopup(content: JComponent): JBPopup {
    val session = remoteSession
    // The platform popup is also used for a remote session while its helper allows component
    // popups.
    if (session == null || BackendFeelLuckyUiHelper.getInstance(session).isComponentPopupAllowed) return AbstractPopup(content)
    return BackendBeAbstractPopup(BePopupSettings(session), BeLuxPopupContentProvider(content))
  }

  override fun <T> createPopupChooserBuilder(list: JList<T>): IPopupChooserBuilder<T> =
    remoteSession?.let { BackendBePopupChooserBuilder(it, list) } ?: PopupChooserBuilder(list)

  override fun createBalloonBuilder(content: JComponent): BalloonBuilder {
    // With no remote session this throws IllegalStateException instead of falling back to a local
    // balloon.
    val session = remoteSession ?: error("Balloons are shown only for a remote client")
    val settings = RdBalloonSettings(content)
    return object : BalloonBuilder {
      override fun setTitle(title: String?): BalloonBuilder = apply { settings.title = title }
      override fun createBalloon(): Balloon = RdBalloon(session, settings)
    }
  }
}
