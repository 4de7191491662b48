/*
 * Supplies what a client popup shows. A provider holds the host component, may adjust the popup
 * settings, and builds the control the client displays under a lifetime. One variant passes the
 * Swing component over as it is. The other converts a list, table or tree and ties the host
 * selection to callbacks, so a double click or Enter runs the chosen callbacks and cancels the
 * popup.
 */
package com.jetbrains.rdserver.ui.popup.settings

import com.intellij.openapi.actionSystem.CommonShortcuts
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.util.Consumer
import com.intellij.util.Function
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeScrollSettings
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.rd.ui.bedsl.withCustomShortcut
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.lux.util.createDirectTransferComponent
import com.jetbrains.rdserver.ui.converters.BeConversionContext
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import java.awt.Font
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JTable
import javax.swing.JTree
import javax.swing.event.ListSelectionListener
import javax.swing.event.TreeSelectionListener

// The content of a popup: the host component and the control the client shows for it.
abstract class BePopupContentProvider(val initialContent: JComponent) {
  /**
   * Only setFinalRunnable changes it; the provider itself never runs it.
   */
  var finalRunnable: Runnable? = null
    private set

  fun setFinalRunnable(runnable: Runnable?) {
    finalRunnable = runnable
  }

  open fun modifySettings(settings: BePopupSettings) {}

  abstract fun createContent(lifetime: Lifetime, session: ClientAppSession, popup: JBPopup): BeControl
}

// Any Swing component, handed to the client as it is.
class BeLuxPopupContentProvider(content: JComponent) : BePopupContentProvider(content) {
  override fun createContent(lifetime: Lifetime, session: ClientAppSession, popup: JBPopup): BeControl =
    createDirectTransferComponent(lifetime, session, initialContent)
}

// A list, table or tree converted for the client; a double click chooses the selected items.
class BeListPopupContentProvider<T> private constructor(component: JComponent) : BePopupContentProvider(component) {
  /**
   * The public constructors accept only a table, list or tree; the private one takes the common
   * component type.
   */
  constructor(table: JTable) : this(table as JComponent)
  constructor(list: JList<T>) : this(list as JComponent)
  constructor(tree: JTree) : this(tree as JComponent)

  private var itemChosenCallback: Consumer<in T & Any>? = null
  private var itemsChosenCallback: Consumer<in Set<T & Any>>? = null
  private var itemChosenRunnable: Runnable? = null
  private var itemSelectedCallback: Consumer<in T & Any>? = null
  private var namer: Function<in T & Any, String>? = null
  private var filterAlwaysVisible = false
  private var autoSelectIfEmpty = false
  private var scrollToPreselected = false
  private var closeOnEnter = true
  private var autoselectOnMove = true
  private var font: Font? = null

  fun setItemChosenCallBack(callback: Consumer<in T & Any>) { itemChosenCallback = callback }
  fun setItemsChosenCallBack(callback: Consumer<in Set<T & Any>>) { itemsChosenCallback = callback }
  fun setItemChosenRunnable(runnable: Runnable) { itemChosenRunnable = runnable }
  fun setItemSelectedCallback(callback: Consumer<in T & Any>?) { itemSelectedCallback = callback }
  fun setNamerForFiltering(namer: Function<in T & Any, String>?) { this.namer = namer }
  fun setFilterAlwaysVisible(state: Boolean) { filterAlwaysVisible = state }
  fun setAutoSelectIfEmpty(autoSelect: Boolean) { autoSelectIfEmpty = autoSelect }
  fun setShouldScrollToPreselectedValue(shouldScroll: Boolean) { scrollToPreselected = shouldScroll }
  fun setFont(font: Font?) { this.font = font }
  fun setCloseOnEnter(closeOnEnter: Boolean) { this.closeOnEnter = closeOnEnter }
  fun setAutoselectOnMove(autoselect: Boolean) { autoselectOnMove = autoselect }

  override fun modifySettings(settings: BePopupSettings) {
    // The filter flag becomes the speed-search setting, and the popup is focusable exactly when
    // the host component is.
    settings.isSpeedSearchAlwaysShown = filterAlwaysVisible
    settings.focusable = initialContent.isFocusable
  }

  /**
   * Reads the host selection, dropping nulls. For a table it takes column 0 of each selected row,
   * so rows 2 and 5 give the values at (2, 0) and (5, 0). For a tree it takes the last node of
   * each path. The cast to T is unchecked.
   */
  @Suppress("UNCHECKED_CAST")
  private fun selectedItems(): List<T & Any> = when (val c = initialContent) {
    is JList<*> -> c.selectedValuesList
    is JTable -> c.selectedRows.map { c.model.getValueAt(it, 0) }
    is JTree -> c.selectionPaths.orEmpty().map { it.lastPathComponent }
    else -> emptyList()
  }.filterNotNull() as List<T & Any>

  override fun createContent(lifetime: Lifetime, session: ClientAppSession, popup: JBPopup): BeControl {
    font?.let { initialContent.font = it }
    // Selects the first row only when nothing is selected. A table with no rows stays unselected,
    // while a list or tree gets the call regardless.
    if (autoSelectIfEmpty && selectedItems().isEmpty()) when (val c = initialContent) {
      is JList<*> -> c.selectedIndex = 0
      is JTable -> if (c.rowCount > 0) c.setRowSelectionInterval(0, 0)
      is JTree -> c.setSelectionRow(0)
    }
    // The font and first-row selection are applied before conversion, so they are part of the
    // component the control is made from.
    val control = initialContent.toBeModel(TrackOptions(session, conversionContext = BeConversionContext.POPUP), lifetime)
    // Autoscroll to the selection applies only when the converted control is a tree grid.
    if (scrollToPreselected) (control as? BeTreeGrid)?.configuration?.autoScroll?.set(BeScrollSettings.AUTOSCROLL_TO_SELECTION)
    // Only the first selected item reaches the selected callback; an empty selection calls
    // nothing.
    fun selectionChanged() { selectedItems().firstOrNull()?.let { itemSelectedCallback?.consume(it) } }
    val listListener = ListSelectionListener { selectionChanged() }
    val treeListener = TreeSelectionListener { selectionChanged() }
    // The selection listener stays on the host component only while the lifetime lives.
    when (val c = initialContent) {
      is JList<*> -> lifetime.bracketIfAlive({ c.addListSelectionListener(listListener) }, { c.removeListSelectionListener(listListener) })
      is JTable -> lifetime.bracketIfAlive({ c.selectionModel.addListSelectionListener(listListener) }, { c.selectionModel.removeListSelectionListener(listListener) })
      is JTree -> lifetime.bracketIfAlive({ c.addTreeSelectionListener(treeListener) }, { c.removeTreeSelectionListener(treeListener) })
    }
    // Runs the single-item callback with the first item, then the whole selection as a set with
    // duplicates merged, then the runnable, and last cancels the popup. With no selection, the
    // single-item callback is skipped but the set callback still gets an empty set.
    val choose = {
      val items = selectedItems()
      items.firstOrNull()?.let { itemChosenCallback?.consume(it) }
      itemsChosenCallback?.consume(items.toSet())
      itemChosenRunnable?.run()
      popup.cancel()
    }
    control.doubleClick.advise(lifetime) { choose() }
    // Enter chooses like a double click, unless close-on-Enter was turned off.
    if (closeOnEnter) control.withCustomShortcut(lifetime, CommonShortcuts.ENTER, true, choose)
    return control
  }
}
