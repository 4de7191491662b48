// Stand-in for the backend UI DSL (not the real library): builders and modifiers of the controls the client shows.
package com.jetbrains.rd.ui.bedsl.dsl

import com.jetbrains.ide.model.uiautomation.BeBorder
import com.jetbrains.ide.model.uiautomation.BeComboBox
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeMargin
import com.jetbrains.ide.model.uiautomation.BeSize
import com.jetbrains.rd.util.lifetime.Lifetime

fun <T> combobox(lifetime: Lifetime, values: List<T>, selected: T, placeholder: String, onSelected: (T) -> Unit, render: (T) -> BeControl): BeComboBox {
  val combo = BeComboBox(placeholder)
  combo.values.addAll(values.map(render))
  combo.selectedIndex.set(values.indexOf(selected))
  combo.selectedIndex.change.advise(lifetime) { if (it in values.indices) onSelected(values[it]) }
  return combo
}

fun label(text: String): BeLabel = BeLabel(false).apply { this.text.set(text) }

@JvmName("labelOf")
fun String.label(): BeLabel = label(this)

fun BeControl.withBorder(border: BeBorder): BeControl = apply { this.border.set(border) }

fun BeControl.withMargin(margin: BeMargin): BeControl = apply { this.margin.set(margin) }

fun BeControl.withPreferredSize(width: Int, height: Int): BeControl = apply { preferredSize.set(BeSize(width, height)) }

fun BeControl.withMaxSize(width: Int, height: Int): BeControl = apply { maxSize.set(BeSize(width, height)) }

fun BeControl.withMinSize(width: Int, height: Int): BeControl = apply { minSize.set(BeSize(width, height)) }

class BeGridBuilder {
  val rows = ArrayList<BeControl>()

  fun row(content: () -> BeControl) {
    rows.add(content())
  }
}

fun verticalGrid(build: BeGridBuilder.() -> Unit): BeGrid = BeGrid(BeGridBuilder().apply(build).rows)

val String.text: String
  get() = replace(Regex("<[^>]*>"), "")
