/*
 * Builds chooser popups over a table, list or tree, copying each relevant builder call into two
 * side objects: a BePopupSettings for popup-level options and a BeListPopupContentProvider for
 * list behaviour such as filtering, selection and choice callbacks. Each copying setter records
 * its value and then delegates to PopupChooserBuilder, so the base builder is configured as well.
 * createPopup reads that recorded state, so all setters must run before it. It lets the base class
 * build the popup, then returns that popup untouched when a guard state is present, attaches the
 * content provider when the popup is already a BackendBeAbstractPopup, and otherwise replaces it
 * with a new BackendBeAbstractPopup built from the recorded settings.
 */
package com.jetbrains.rdserver.ui.popup

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.ui.GenericListComponentUpdater
import com.intellij.openapi.ui.popup.IPopupChooserBuilder
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.PopupChooserBuilder
import com.intellij.openapi.util.Computable
import com.intellij.ui.ActiveComponent
import com.intellij.ui.JBSplitter
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.Consumer
import com.intellij.util.Function
import com.intellij.util.Processor
import com.jetbrains.rdserver.ui.feelLuckUi.BackendFeelLuckyUiHelper
import com.jetbrains.rdserver.ui.popup.settings.BeListPopupContentProvider
import com.jetbrains.rdserver.ui.popup.settings.BePopupSettings
import java.awt.Component
import java.awt.Dimension
import java.awt.Font
import java.awt.event.ActionListener
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTable
import javax.swing.JTree
import javax.swing.KeyStroke
import javax.swing.ListCellRenderer

public class BackendBePopupChooserBuilder<T> : PopupChooserBuilder<T> {
  
  /**
   * The three constructors differ only in the component type: each wraps the component in a
   * content provider and lets the provider adjust a fresh session-bound settings object before any
   * setter runs.
   */
  constructor(session: ClientAppSession, table: JTable) : super(table) {
    contentProvider = BeListPopupContentProvider(table)
    // The value is assigned only after modifySettings returns, so later setters always write into
    // settings that the provider has already adjusted.
    settings = BePopupSettings(session).also { contentProvider.modifySettings(it) }
  }

  constructor(session: ClientAppSession, list: JList<T>) : super(list) {
    contentProvider = BeListPopupContentProvider(list)
    settings = BePopupSettings(session).also { contentProvider.modifySettings(it) }
  }

  constructor(session: ClientAppSession, tree: JTree) : super(tree) {
    contentProvider = BeListPopupContentProvider(tree)
    settings = BePopupSettings(session).also { contentProvider.modifySettings(it) }
  }
  
  /**
   * Holds list-level behaviour; createPopup either attaches it to a base BackendBeAbstractPopup or
   * passes it to a new one.
   */
  private val contentProvider : BeListPopupContentProvider<T>
  
  /**
   * Collects popup-level options from the setters below and supplies the session that createPopup
   * uses to find the feel-lucky helper.
   */
  private val settings : BePopupSettings
  
  /**
   * Returns this instead of the base result, after storing the title in both settings and the base
   * builder.
   */
  override fun setTitle(title: String): PopupChooserBuilder<T> {
    settings.title = title
    super.setTitle(title)
    return this
  }

  /**
   * Choice callbacks are given to both the content provider and the base builder, so either popup
   * path in createPopup can see them.
   */
  override fun setItemChosenCallback(callback: Consumer<in T & Any>): IPopupChooserBuilder<T & Any> {
    contentProvider.setItemChosenCallBack(callback)
    return super.setItemChosenCallback(callback)
  }

  override fun setItemsChosenCallback(callback: Consumer<in Set<T & Any>>): IPopupChooserBuilder<T & Any> {
    contentProvider.setItemsChosenCallBack(callback)
    return super.setItemsChosenCallback(callback)
  }

  /**
   * The Runnable form is stored apart from the Consumer forms, through setItemChosenRunnable.
   */
  override fun setItemChosenCallback(runnable: Runnable): PopupChooserBuilder<T & Any> {
    contentProvider.setItemChosenRunnable(runnable)
    return super.setItemChosenCallback(runnable)
  }

  /**
   * From here on, popup-level options are copied into settings one field at a time before
   * delegating, since the fallback popup in createPopup is built from settings alone.
   */
  override fun setSouthComponent(cmp: JComponent): PopupChooserBuilder<T & Any> {
    settings.footer = cmp
    return super.setSouthComponent(cmp)
  }

  override fun setCouldPin(callback: Processor<in JBPopup>?): PopupChooserBuilder<T & Any> {
    settings.pinCallback = callback
    return super.setCouldPin(callback)
  }

  override fun setRequestFocus(requestFocus: Boolean): PopupChooserBuilder<T & Any> {
    settings.requestFocus = requestFocus
    return super.setRequestFocus(requestFocus)
  }

  override fun setResizable(forceResizable: Boolean): PopupChooserBuilder<T & Any> {
    settings.resizable = forceResizable
    return super.setResizable(forceResizable)
  }

  override fun setMovable(forceMovable: Boolean): PopupChooserBuilder<T & Any> {
    settings.movable = forceMovable
    return super.setMovable(forceMovable)
  }

  override fun setDimensionServiceKey(key: String?): PopupChooserBuilder<T & Any> {
    settings.dimensionServiceKey = key
    return super.setDimensionServiceKey(key)
  }

  override fun setUseDimensionServiceForXYLocation(use: Boolean): PopupChooserBuilder<T & Any> {
    settings.useKeyForXYLocation = use
    return super.setUseDimensionServiceForXYLocation(use)
  }

  override fun setCommandButton(commandButton: ActiveComponent): PopupChooserBuilder<T & Any> {
    settings.rightToolbarComponent = commandButton
    return super.setCommandButton(commandButton)
  }

  override fun setModalContext(modalContext: Boolean): PopupChooserBuilder<T & Any> {
    settings.modal = modalContext
    return super.setModalContext(modalContext)
  }

  override fun setMinSize(dimension: Dimension?): PopupChooserBuilder<T & Any> {
    settings.minimumSize = dimension
    return super.setMinSize(dimension)
  }

  /**
   * Only forwarded: the key binding is not recorded in settings or the content provider, so this
   * class does not hand it to the fallback popup in createPopup.
   */
  override fun registerKeyboardAction(keyStroke: KeyStroke?, actionListener: ActionListener?): PopupChooserBuilder<T & Any> {
    return super.registerKeyboardAction(keyStroke, actionListener)
  }

  override fun setCancelKeyEnabled(enabled: Boolean): PopupChooserBuilder<T & Any> {
    settings.cancelKeyEnabled = enabled
    return super.setCancelKeyEnabled(enabled)
  }

  override fun setCancelCallback(callback: Computable<Boolean>?): PopupChooserBuilder<T & Any> {
    settings.cancelCallback = callback
    return super.setCancelCallback(callback)
  }

  override fun setCancelOnClickOutside(cancelOnClickOutside: Boolean): PopupChooserBuilder<T & Any> {
    settings.cancelOnClickOutside = cancelOnClickOutside
    return super.setCancelOnClickOutside(cancelOnClickOutside)
  }

  override fun setSettingButton(button: Component?): PopupChooserBuilder<T & Any> {
    settings.leftToolbarComponent = button
    return super.setSettingButton(button)
  }

  /**
   * The listener, null or not, is passed to settings.popupListeners.add as well as to the base
   * builder.
   */
  override fun addListener(listener: JBPopupListener?): PopupChooserBuilder<T & Any> {
    settings.popupListeners.add(listener)
    return super.addListener(listener)
  }

  /**
   * The content provider gets a typed wrapper around namer only when no guard state is active and
   * namer is non-null. For example, a namer given while a guard is active gives the provider null,
   * while the base builder always receives the raw namer.
   */
  override fun setFilteringEnabled(namer: Function<Any, String>?): PopupChooserBuilder<T & Any> {
    val guardCallback = BackendBeAbstractPopup.getGuardState()
    contentProvider.setNamerForFiltering(if(guardCallback == null && namer != null) Function<T & Any, String> { namer.`fun`(it) } else null)
    return super.setFilteringEnabled(namer)
  }

  override fun setNamerForFiltering(namer: Function<in T & Any, String>?): PopupChooserBuilder<T & Any> {
    contentProvider.setNamerForFiltering(namer)
    return super.setNamerForFiltering(namer)
  }

  override fun setFilterAlwaysVisible(state: Boolean): PopupChooserBuilder<T & Any> {
    contentProvider.setFilterAlwaysVisible(state)
    return super.setFilterAlwaysVisible(state)
  }

  override fun setAutoSelectIfEmpty(autoSelect: Boolean): PopupChooserBuilder<T & Any> {
    contentProvider.setAutoSelectIfEmpty(autoSelect)
    return super.setAutoSelectIfEmpty(autoSelect)
  }

  /**
   * Only forwarded; the selection mode is not copied into the content provider.
   */
  override fun setSelectionMode(selection: Int): IPopupChooserBuilder<T & Any> {
    return super.setSelectionMode(selection)
  }

  /**
   * Only the scroll flag is copied; the preselected value itself stays with the base builder.
   */
  override fun setSelectedValue(preselection: T, shouldScroll: Boolean): IPopupChooserBuilder<T & Any> {
    contentProvider.setShouldScrollToPreselectedValue(shouldScroll)
    return super.setSelectedValue(preselection, shouldScroll)
  }

  override fun setItemSelectedCallback(callback: Consumer<in T & Any>?): IPopupChooserBuilder<T & Any> {
    contentProvider.setItemSelectedCallback(callback)
    return super.setItemSelectedCallback(callback) 
  }

  override fun setFont(font: Font?): IPopupChooserBuilder<T & Any> {
    contentProvider.setFont(font)
    return super.setFont(font)
  }

  override fun setRenderer(renderer: ListCellRenderer<in T & Any>?): IPopupChooserBuilder<T & Any> {
    return super.setRenderer(renderer)
  }

  /**
   * The popup kind depends on the guard state and on the runtime type of the base popup, so this
   * must be the last builder call after every setter.
   */
  override fun createPopup(): JBPopup {
    val guardCallback = BackendBeAbstractPopup.getGuardState()
    val feelLuckyAware = BackendFeelLuckyUiHelper.getInstance(settings.session)
    // super.createPopup runs inside allowComponentPopup of the helper bound to the settings
    // session, so the base popup is created under whatever that helper allows.
    val rawPopup = feelLuckyAware.allowComponentPopup { super.createPopup() }
    // With a guard state present, the base popup is returned without the content provider
    // attached.
    if(guardCallback != null) return rawPopup
    // Example: if the base returns a BackendBeAbstractPopup, the provider is attached and that
    // same instance is returned; if it returns any other JBPopup, that popup is dropped and a new
    // one is built from settings and contentProvider.
    return if (rawPopup is BackendBeAbstractPopup)
    {
      rawPopup.popupContentProvider = contentProvider
      rawPopup
    }
    else 
    {
      // Fall back to a backend popup built from the collected settings
      BackendBeAbstractPopup(settings, contentProvider)
    }
  }

  override fun getBackgroundUpdater(): GenericListComponentUpdater<T & Any>? {
    return super.getBackgroundUpdater()
  }

  override fun withHintUpdateSupply(): IPopupChooserBuilder<T & Any> {
    return super.withHintUpdateSupply()
  }

  override fun addAdditionalChooseKeystroke(keyStroke: KeyStroke?): PopupChooserBuilder<T & Any> {
    return super.addAdditionalChooseKeystroke(keyStroke)
  }

  override fun setContentSplitter(splitter: JBSplitter): PopupChooserBuilder<T & Any> {
    return super.setContentSplitter(splitter)
  }

  /**
   * The single-argument form only forwards; settings.adText is set only by the two-argument
   * overload below.
   */
  override fun setAdText(ad: String?): PopupChooserBuilder<T & Any> {
    return super.setAdText(ad)
  }

  override fun setAccessibleName(title: String?): IPopupChooserBuilder<T & Any> {
    return super.setAccessibleName(title)
  }

  override fun getVisibleRowCount(): Int {
    return super.getVisibleRowCount()
  }

  override fun setVisibleRowCount(visibleRowCount: Int): IPopupChooserBuilder<T & Any> {
    return super.setVisibleRowCount(visibleRowCount)
  }

  /**
   * Copied into the content provider so Enter handling follows the same flag in the backend popup.
   */
  override fun setCloseOnEnter(closeOnEnter: Boolean): PopupChooserBuilder<T & Any> {
    contentProvider.setCloseOnEnter(closeOnEnter)
    return super.setCloseOnEnter(closeOnEnter)
  }

  override fun setFocusOwners(focusOwners: Array<out Component>): PopupChooserBuilder<T & Any> {
    return super.setFocusOwners(focusOwners)
  }

  override fun setAdText(ad: String?, alignment: Int): PopupChooserBuilder<T & Any> {
    settings.adText = ad
    return super.setAdText(ad, alignment)
  }

  override fun getItemsNamer(): Function<in T & Any, String>? {
    return super.getItemsNamer()
  }

  /**
   * Not an override; each call returns a new, empty JBScrollPane that is not connected to the
   * chooser component.
   */
  fun getScrollPane(): JScrollPane {
    return JBScrollPane()
  }

  override fun getChooserComponent(): JComponent = super.getChooserComponent()

  override fun setEastComponent(cmp: JComponent): PopupChooserBuilder<T & Any> {
    return super.setEastComponent(cmp)
  }

  override fun setAlpha(alpha: Float): PopupChooserBuilder<T & Any> {
    return super.setAlpha(alpha)
  }

  override fun setMayBeParent(mayBeParent: Boolean): PopupChooserBuilder<T & Any> {
    return super.setMayBeParent(mayBeParent)
  }

  override fun getPreferableFocusComponent(): JComponent {
    return super.getPreferableFocusComponent()
  }

  override fun addCenterComponentToContentPane(contentPane: JPanel?, component: JComponent?) {
    return super.addCenterComponentToContentPane(contentPane, component)
  }

  /**
   * Copied into the content provider under setAutoselectOnMove; the getter below reads only the
   * base builder.
   */
  override fun setAutoselectOnMouseMove(doAutoSelect: Boolean): PopupChooserBuilder<T & Any> {
    contentProvider.setAutoselectOnMove(doAutoSelect)
    return super.setAutoselectOnMouseMove(doAutoSelect)
  }

  override fun isAutoselectOnMouseMove(): Boolean {
    return super.isAutoselectOnMouseMove()
  }

  /**
   * The cancellation flags here and below are copied into settings so the fallback popup closes
   * under the same conditions.
   */
  override fun setCancelOnWindowDeactivation(cancelOnWindowDeactivation: Boolean): PopupChooserBuilder<T & Any> {
    settings.cancelOnWindowDeactivation = cancelOnWindowDeactivation
    return super.setCancelOnWindowDeactivation(cancelOnWindowDeactivation)
  }

  override fun setCancelOnOtherWindowOpen(cancelOnWindow: Boolean): IPopupChooserBuilder<T & Any> {
    settings.cancelOnOtherWindowOpen = cancelOnWindow
    return super.setCancelOnOtherWindowOpen(cancelOnWindow)
  }

  /**
   * Only forwarded; height auto-packing is not recorded for the fallback popup.
   */
  override fun setAutoPackHeightOnFiltering(autoPackHeightOnFiltering: Boolean): IPopupChooserBuilder<T & Any> {
    return super.setAutoPackHeightOnFiltering(autoPackHeightOnFiltering)
  }

  override fun isAutoPackHeightOnFiltering(): Boolean {
    return super.isAutoPackHeightOnFiltering()
  }
}
