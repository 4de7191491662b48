/*
 * Collects the options of a client popup in mutable fields and turns them into the popup model.
 * Only the content, title, ad text, position context and click-outside flag reach that model; the
 * other fields are only held here.
 */
package com.jetbrains.rdserver.ui.popup.settings

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.util.Computable
import com.intellij.ui.ActiveComponent
import com.intellij.util.Processor
import com.jetbrains.rd.ide.model.BeAbstractPopup
import com.jetbrains.rd.ide.model.BePopupPositionContext
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.Component
import java.awt.Dimension
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.Icon
import javax.swing.JComponent

class BePopupTitleIcon(val regular: Icon? = null, val inactive: Icon? = null)

// What the client is told about a popup; the chooser builder fills it and the popup reads it when shown.
class BePopupSettings(val session: ClientAppSession) {
  /**
   * A copy-on-write list, so listeners can be added while the list is being iterated; null entries
   * are allowed.
   */
  val popupListeners: MutableCollection<JBPopupListener?> = CopyOnWriteArrayList()
  var title: String? = null
  var titleIcon = BePopupTitleIcon()
  var adText: String? = null
  var footer: JComponent? = null
  var leftToolbarComponent: Component? = null
  var rightToolbarComponent: ActiveComponent? = null
  var pinCallback: Processor<in JBPopup>? = null
  var cancelCallback: Computable<Boolean>? = null
  var requestFocus = false
  var focusable = false
  var resizable = false
  var movable = false
  var modal = false
  var dimensionServiceKey: String? = null
  var useKeyForXYLocation = false
  var minimumSize: Dimension? = null
  var size: Dimension? = null
  var cancelKeyEnabled = true
  var cancelOnClickOutside = true
  var cancelOnOtherWindowOpen = false
  var cancelOnWindowDeactivation = true
  var isSpeedSearchAlwaysShown = false
  var speedSearchEmptyText: String? = null
  var context: BePopupPositionContext? = null
  var owner: Component? = null
  var ok = false

  val isModal: Boolean
    get() = modal

  /**
   * Renamed for the JVM, since a plain setTitle would clash with the generated setter of the title
   * property.
   */
  @JvmName("updateTitle")
  fun setTitle(title: String) {
    this.title = title
  }

  /**
   * Renamed for the same reason: the requestFocus property already has a JVM setter with this
   * signature.
   */
  @JvmName("updateRequestFocus")
  fun setRequestFocus(requestFocus: Boolean) {
    this.requestFocus = requestFocus
  }

  /**
   * Creates the content on every call under the given lifetime, so each call builds a new control.
   */
  fun getBeModel(lifetime: Lifetime, popup: JBPopup, contentProvider: BePopupContentProvider): BeAbstractPopup =
    BeAbstractPopup(contentProvider.createContent(lifetime, session, popup), title, adText, context, cancelOnClickOutside)
}
