package com.jetbrains.rdserver.ui.converters

import com.intellij.ide.ui.newItemPopup.NewItemSimplePopupPanel
import com.intellij.openapi.actionSystem.CommonShortcuts
import com.intellij.openapi.actionSystem.ShortcutSet
import com.intellij.ui.border.NamedBorder
import com.intellij.util.ui.JBUI
import com.jetbrains.ide.model.uiautomation.BeComboBox
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeEditorComboBox
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeMargin
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine
import com.jetbrains.ide.model.uiautomation.ValidationResult
import com.jetbrains.ide.model.uiautomation.ValidationStates
import com.jetbrains.rd.ui.bedsl.extensions.descendants
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil.isComponentInModalWindowLikeContext
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil.sendSyntheticClick
import java.awt.Rectangle
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.DefaultComboBoxModel
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.JTree
import javax.swing.border.EmptyBorder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import testHost.TestHost

class ConvertersTest {
  @AfterEach
  fun disconnect() = TestHost.disconnectTracked()

  private val lifetime = LifetimeDefinition()
  private val session = TestHost.connectTracked().session!!

  private fun texts(controls: List<BeControl>) = controls.map { (it as BeLabel).text.value }

  @Test
  fun `combo box converts items, writes the client's selection back and follows the model`() {
    val model = DefaultComboBoxModel(arrayOf("a", "b"))
    val combo = JComboBox(model).apply { selectedIndex = 1 }
    val be = combo.toBeModel(TrackOptions(session), lifetime) as BeComboBox
    assertEquals(listOf("a", "b"), texts(be.values))
    assertEquals(1, be.selectedIndex.value)
    assertEquals(ValidationResult(ValidationStates.validationPassed), be.validationResult.value)
    be.selectedIndex.value = 0
    assertEquals("a", combo.selectedItem)
    model.addElement("c")
    assertEquals(listOf("a", "b", "c"), texts(be.values))
    lifetime.terminate()
    model.addElement("d")
    assertEquals(3, be.values.size)
  }

  @Test
  fun `an untracked combo box neither writes back nor rebuilds, an editable one keeps its editor`() {
    val model = DefaultComboBoxModel(arrayOf("a", "b"))
    val combo = JComboBox(model)
    val be = combo.toBeModel(TrackOptions(session, false), lifetime) as BeComboBox
    be.selectedIndex.value = 1
    assertEquals("a", combo.selectedItem)
    model.addElement("c")
    assertEquals(2, be.values.size)
    val editable = JComboBox(arrayOf("x", "y")).apply { isEditable = true }
    val beEditable = editable.toBeModel(TrackOptions(session), lifetime) as BeEditorComboBox
    assertTrue(beEditable.editor is BeTextBox)
    beEditable.selectedIndex.value = 1
    assertEquals("y", editable.selectedItem)
  }

  private fun panel(text: Boolean, vararg items: String) = NewItemSimplePopupPanel().apply {
    if (text) add(JTextField())
    if (items.isNotEmpty()) add(JList(items).apply { selectedIndex = 0 })
  }

  private fun BeControl.press(shortcut: ShortcutSet) = customShortcuts.filter { it.first === shortcut }.forEach { it.second() }

  @Test
  fun `new item popup applies on Enter and double click and moves the selection with wrap-around`() {
    var applied = 0
    val be = panel(true, "A", "B", "C").apply { applyAction = com.intellij.util.Consumer { applied++ } }.toBeModel(TrackOptions(session), lifetime)
    assertTrue(be is BeGrid)
    val textBox = be.descendants().filterIsInstance<BeTextBox>().single()
    val lines = be.descendants().filterIsInstance<BeTreeGridLine>().toList()
    textBox.press(CommonShortcuts.ENTER)
    be.descendants().filterIsInstance<BeTreeGrid>().single().doubleClick.fire(Unit)
    assertEquals(2, applied)
    textBox.press(CommonShortcuts.getMoveUp())
    assertEquals(listOf(false, false, true), lines.map { it.isSelected.value })
    textBox.press(CommonShortcuts.getMoveDown())
    assertEquals(listOf(true, false, false), lines.map { it.isSelected.value })
  }

  @Test
  fun `new item popup falls back to the text field, the list or a message`() {
    assertTrue(panel(true, "A").toBeModel(TrackOptions(session), lifetime) is BeTextBox)
    assertTrue(panel(true).toBeModel(TrackOptions(session), lifetime) is BeTextBox)
    assertTrue(panel(false, "A", "B").toBeModel(TrackOptions(session), lifetime) is BeTreeGrid)
    assertEquals("!!", (panel(false).toBeModel(TrackOptions(session), lifetime) as BeLabel).text.value)
  }

  @Test
  fun `component helpers convert borders, sizes and clicks by context`() {
    val margin = JPanel().apply { border = EmptyBorder(1, 2, 3, 4) }
    assertEquals(BeMargin(2, 1, 4, 3), margin.toBeModel(TrackOptions(session), lifetime).margin.value)
    val tree = JTree().apply { border = EmptyBorder(1, 2, 3, 4) }
    assertNull(tree.toBeModel(TrackOptions(session, conversionContext = BeConversionContext.SCROLL_PANE), lifetime).margin.value)
    val hidden = JPanel().apply { border = EmptyBorder(1, 2, 3, 4); isVisible = false }
    assertNull(hidden.toBeModel(TrackOptions(session, conversionContext = BeConversionContext.TREE_GRID), lifetime).margin.value)
    val widget = JPanel().apply { border = NamedBorder(JBUI.CurrentTheme.StatusBar.Widget.borderName(), EmptyBorder(1, 1, 1, 1)) }
    assertNull(widget.toBeModel(TrackOptions(session), lifetime).margin.value)
    val sized = JPanel().apply { minimumSize = java.awt.Dimension(5, 0) }
    assertNull(sized.toBeModel(TrackOptions(session, conversionContext = BeConversionContext.POPUP), lifetime).minSize.value)
    var clicks = -1
    val button = JButton().apply { addMouseListener(object : MouseAdapter() { override fun mouseClicked(e: MouseEvent) { clicks = e.clickCount } }) }
    button.sendSyntheticClick(1, Rectangle(0, 0, 4, 4))
    assertEquals(1, clicks)
    assertFalse(isComponentInModalWindowLikeContext(null))
    assertFalse(isComponentInModalWindowLikeContext(button))
  }
}
