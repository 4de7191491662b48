// Stand-in for the generated UI automation protocol model (not the real library): a control the client shows, with its common properties.
package com.jetbrains.ide.model.uiautomation

import com.intellij.openapi.actionSystem.ShortcutSet
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal

enum class ControlVisibility {
  Visible,
  Hidden
}

data class BeSize(val width: Int, val height: Int)

/**
 * In this stub these properties and the signal are local values that no protocol binds, unlike the
 * generated control model.
 */
open class BeControl {
  val visible = Property(ControlVisibility.Visible)
  val enabled = Property(true)
  val focusable = Property(true)
  val tooltip = Property<String?>(null)
  val controlId = Property("")
  val dataId = OptProperty<Any>()
  val border = Property<BeBorder?>(null)
  val margin = Property<BeMargin?>(null)
  val preferredSize = Property<BeSize?>(null)
  val maxSize = Property<BeSize?>(null)
  val minSize = Property<BeSize?>(null)
  val customShortcuts = java.util.concurrent.CopyOnWriteArrayList<Pair<ShortcutSet, () -> Unit>>()
  val doubleClick = Signal<Unit>()

  open fun children(): List<BeControl> = emptyList()
}

class BeGrid(private val rows: List<BeControl>) : BeControl() {
  override fun children(): List<BeControl> = rows
}

class BeDirectTransferControl(val componentId: Int, val width: Int, val height: Int) : BeControl()
