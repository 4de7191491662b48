/*
 * Converts Swing components into BeControl models for a client. toBeModel first looks for a
 * converter registered for the component's class or its nearest registered superclass, and
 * delegates to it. Otherwise it builds a text box, a label, a tree grid of list items or a plain
 * control. For a JComponent it then applies default properties, border and size constraints.
 * TrackOptions carries the session, the conversion context and the change hooks.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil.initDefaultProperties
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil.withBorder
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil.withSizeConstraints
import java.awt.Component
import java.util.concurrent.ConcurrentHashMap
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.text.JTextComponent

interface RdConverter<T> {
  fun convert(component: T, trackOptions: TrackOptions, lifetime: Lifetime): BeControl
}

enum class BeConversionContext {
  DEFAULT,
  SCROLL_PANE,
  TREE_GRID,
  POPUP,
  LUX,
}

class TrackOptions(
  val session: ClientAppSession,
  track: Boolean = true,
  val conversionContext: BeConversionContext = BeConversionContext.DEFAULT,
  val beforeModelChange: (() -> Unit)? = null,
  val afterModelChange: (() -> Unit)? = null,
  val modelChangeComponentProvider: (() -> Component?)? = null,
) {
  /**
   * One track flag sets both model tracking and component tracking.
   */
  val modelChangeTrack: Boolean = track
  val componentChangeTrack: Boolean = track
}

// A converter registered in plugin.xml as <rdConverter component="..." implementation="..."/>.
class RdConverterBean {
  @JvmField
  var component = ""

  @JvmField
  var implementation = ""
}

private val converterEP = ExtensionPointName<RdConverterBean>("com.jetbrains.rdserver.rdConverter")

/**
 * Converter instances cached by registered class name, so each converter is created once and then
 * shared.
 */
private val converters = ConcurrentHashMap<String, RdConverter<Component>>()

// The nearest registered superclass wins.
private fun findConverter(component: Component): RdConverter<Component>? {
  // The registration map is rebuilt on each lookup; for two entries naming the same component
  // class, associate keeps the later one.
  val registered = converterEP.extensionList.associate { it.component to it.implementation }
  // Walks up from the component's class, e.g. a JLabel subclass with only JLabel registered uses
  // the JLabel converter; no registered class gives null.
  val cls = generateSequence<Class<*>>(component.javaClass) { it.superclass }.firstOrNull { it.name in registered } ?: return null
  return converters.computeIfAbsent(cls.name) {
    // Loaded with this interface's class loader and created through its no-argument constructor.
    @Suppress("UNCHECKED_CAST")
    Class.forName(registered.getValue(it), true, RdConverter::class.java.classLoader).getDeclaredConstructor().newInstance() as RdConverter<Component>
  }
}

fun Component.toBeModel(trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
  // A registered converter's result is returned as is, with no default properties, border or size
  // constraints added.
  findConverter(this)?.let { return it.convert(this, trackOptions, lifetime) }
  val control = when (this) {
    is JTextComponent -> BeTextBox(text)
    is JLabel -> BeLabel(false).also { it.text.set(text ?: "") }
    is JList<*> -> BeTreeGrid().also { grid ->
      for (i in 0 until model.size) {
        // Each list item becomes one line under the grid's fake root, labelled by its toString and
        // carrying its selected state.
        grid.fakeRoot.children.add(BeTreeGridLine(BeLabel(false).also { it.text.set(model.getElementAt(i).toString()) }, isSelectedIndex(i)))
      }
    }
    else -> BeControl()
  }
  // Components that are not JComponents get no default properties, border or size constraints.
  if (this !is JComponent) return control
  control.initDefaultProperties(this)
  return control.withBorder(this, trackOptions.conversionContext).withSizeConstraints(this, trackOptions.conversionContext)
}
