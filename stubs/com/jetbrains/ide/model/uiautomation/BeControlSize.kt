// Stand-in for the generated UI automation protocol model (not the real library): control sizes, dialog results, element ids, behaviour wrappers.
package com.jetbrains.ide.model.uiautomation

abstract class BeControlSize

object BeControlSizeDefault : BeControlSize()

data class BeControlSizeCustom(val width: Int, val height: Int) : BeControlSize()

enum class DialogResult { OK, CANCEL, CLOSE }

data class UIElementId(val id: String)

class BeBehaviorControl(val control: BeControl) : BeControl() {
  override fun children(): List<BeControl> = listOf(control)
}
