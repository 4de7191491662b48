/*
 * Tests converting Swing components into Be UI models for one tracked session: combo boxes, the
 * new-item popup panel, and the margin, size and click helpers. Every conversion goes through
 * convert. It wraps the session, a tracking flag and a conversion context in TrackOptions, and
 * ties the result to one shared lifetime. Tracking decides whether later Swing model changes and
 * the client's selections keep flowing between the component and its Be model.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.ide.ui.newItemPopup.NewItemSimplePopupPanel
import com.intellij.openapi.actionSystem.CommonShortcuts
import com.intellij.ui.border.NamedBorder
import com.intellij.util.ui.JBUI
import com.jetbrains.ide.model.uiautomation.*
import com.jetbrains.rd.ui.bedsl.extensions.descendants
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil.sendSyntheticClick
import java.awt.Rectangle
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.*
import javax.swing.border.EmptyBorder
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import testHost.TestHost

class ConvertersTest {
  @AfterEach
  fun disconnect() = TestHost.disconnectTracked()

  /**
   * Shared by every conversion in a test instance and never terminated here.
   */
  private val lifetime = LifetimeDefinition()
  private val session = TestHost.connectTracked().session!!

  /**
   * By default a conversion is tracked and uses the default context.
   */
  private fun JComponent.convert(track: Boolean = true, context: BeConversionContext = BeConversionContext.DEFAULT) =
    toBeModel(TrackOptions(session, track, context), lifetime)

  @Test
  fun `combo box converts items, writes the client's selection back and follows the model only when tracked, also for an added item`() {
    // Runs the same steps tracked and untracked. Only the tracked pass sees the added item and
    // follows the client's selection.
    for (track in listOf(true, false)) {
      val model = DefaultComboBoxModel(arrayOf("a", "b"))
      val combo = JComboBox(model).apply { selectedIndex = 1 }
      val be = combo.convert(track) as BeComboBox
      assertEquals(listOf("a", "b"), be.values.map { (it as BeLabel).text.value })
      assertEquals(1, be.selectedIndex.value)
      // The client picks index 0. With tracking the combo follows to a; without it, the combo
      // keeps b.
      be.selectedIndex.value = 0
      model.addElement("c")
      assertEquals(if (track) "a" else "b", combo.selectedItem)
      assertEquals(if (track) 3 else 2, be.values.size)
      // Index 2 exists only in the tracked model, where c was appended.
      be.selectedIndex.value = 2
      assertEquals(if (track) "c" else "b", combo.selectedItem)
    }
    val editable = JComboBox(arrayOf("x", "y")).apply { isEditable = true }
    // An editable combo converts to a BeEditorComboBox whose editor is a text box, and a selection
    // there still writes back to the combo.
    val be = editable.convert() as BeEditorComboBox
    assertTrue(be.editor is BeTextBox)
    be.selectedIndex.value = 1
    assertEquals("y", editable.selectedItem)
  }

  /**
   * Builds a panel with an optional text field and an optional list whose first item is
   * preselected.
   */
  private fun panel(text: Boolean, vararg items: String) = NewItemSimplePopupPanel().apply {
    if (text) add(JTextField())
    if (items.isNotEmpty()) add(JList(items).apply { selectedIndex = 0 })
  }

  @Test
  fun `new item popup applies on Enter and double click, moves the selection with wrap-around, and falls back`() {
    var applied = 0
    // The apply action only counts applications; its argument is ignored.
    val be = panel(true, "A", "B", "C").apply { applyAction = com.intellij.util.Consumer { applied++ } }.convert()
    val textBox = be.descendants().filterIsInstance<BeTextBox>().single()
    val lines = be.descendants().filterIsInstance<BeTreeGridLine>().toList()
    // Finds the text box shortcut registered for exactly that ShortcutSet instance and runs its
    // handler.
    fun press(keys: com.intellij.openapi.actionSystem.ShortcutSet) = textBox.customShortcuts.single { it.first === keys }.second()
    press(CommonShortcuts.ENTER)
    be.descendants().filterIsInstance<BeTreeGrid>().single().doubleClick.fire(Unit)
    assertEquals(2, applied)
    // With three lines and the first selected, moving up wraps to the last line, and moving down
    // from there wraps back to the first.
    press(CommonShortcuts.getMoveUp())
    assertEquals(listOf(false, false, true), lines.map { it.isSelected.value })
    press(CommonShortcuts.getMoveDown())
    assertEquals(listOf(true, false, false), lines.map { it.isSelected.value })
    // Fallbacks: a text field with one item or none converts to the text box alone, a list without
    // a text field converts to the grid, and an empty panel converts to a label.
    assertEquals(listOf("BeTextBox", "BeTextBox", "BeTreeGrid", "BeLabel"),
                 listOf(panel(true, "A"), panel(true), panel(false, "A", "B"), panel(false)).map { it.convert().javaClass.simpleName })
  }

  @Test
  fun `component helpers convert borders and sizes by context, and click`() {
    // Gives the component EmptyBorder(1, 2, 3, 4) unless it already has a border, then returns the
    // converted margin.
    fun margin(component: JComponent, context: BeConversionContext = BeConversionContext.DEFAULT) =
      component.apply { border = border ?: EmptyBorder(1, 2, 3, 4) }.convert(context = context).margin.value
    // EmptyBorder's top 1, left 2, bottom 3, right 4 come out as BeMargin(2, 1, 4, 3).
    assertEquals(BeMargin(2, 1, 4, 3), margin(JPanel()))
    // No margin is set for a tree in the scroll pane context, a hidden panel in the tree grid
    // context, or a border named as the status bar widget border.
    assertNull(margin(JTree(), BeConversionContext.SCROLL_PANE))
    assertNull(margin(JPanel().apply { isVisible = false }, BeConversionContext.TREE_GRID))
    assertNull(margin(JPanel().apply { border = NamedBorder(JBUI.CurrentTheme.StatusBar.Widget.borderName(), EmptyBorder(1, 1, 1, 1)) }))
    // In the popup context the preferred size of 5 by 6 is kept, while a minimum size of 5 by 0
    // yields no minSize.
    val sized = JPanel().apply { preferredSize = java.awt.Dimension(5, 6); minimumSize = java.awt.Dimension(5, 0) }.convert(context = BeConversionContext.POPUP)
    assertEquals(BeSize(5, 6), sized.preferredSize.value)
    assertNull(sized.minSize.value)
    // Starts at -1, so a click that never arrives cannot pass the check.
    var clicks = -1
    val button = JButton().apply { addMouseListener(object : MouseAdapter() { override fun mouseClicked(e: MouseEvent) { clicks = e.clickCount } }) }
    // Sends one synthetic click into the 4 by 4 rectangle. The listener records the event's click
    // count.
    button.sendSyntheticClick(1, Rectangle(0, 0, 4, 4))
    assertEquals(1, clicks)
  }
}
