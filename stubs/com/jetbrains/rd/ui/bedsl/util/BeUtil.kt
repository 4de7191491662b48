// Stand-in for the backend UI DSL (not the real library): scaled pixels back to the client's unscaled ones.
package com.jetbrains.rd.ui.bedsl.util

import com.intellij.util.ui.JBUI
import kotlin.math.roundToInt

object BeUtil {
  fun descale(value: Int): Int = (value / JBUI.scale(1f)).roundToInt()

  fun toBePosition(position: com.intellij.openapi.ui.popup.Balloon.Position?): com.jetbrains.rd.ide.model.BeBalloonPosition? =
    position?.let { com.jetbrains.rd.ide.model.BeBalloonPosition.entries[it.ordinal] }
}
