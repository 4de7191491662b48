// Stand-in for the generated UI automation protocol model (not the real library): a list or tree of selectable lines.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.util.reactive.Property

enum class BeScrollSettings {
  AUTOSCROLL_TO_SELECTION
}

class BeTreeGridConfiguration {
  val autoScroll = Property<BeScrollSettings?>(null)
}

class BeTreeGridLine(val content: BeControl, selected: Boolean) : BeControl() {
  val isSelected = Property(selected)
  val children = ArrayList<BeTreeGridLine>()

  override fun children(): List<BeControl> = children
}

class BeTreeGrid : BeControl() {
  val fakeRoot = BeTreeGridLine(BeControl(), false)
  val configuration = BeTreeGridConfiguration()

  override fun children(): List<BeControl> = fakeRoot.children
}
