package com.jetbrains.rdserver.ui.popup.settings

import com.jetbrains.rd.ide.model.BeBalloonSettings
import javax.swing.JComponent

// What the balloon builder collected about a balloon.
class RdBalloonSettings(val content: JComponent, var title: String? = null) {
  /**
   * Only the title goes into the model; the content stays here.
   */
  fun toBeModel(): BeBalloonSettings = BeBalloonSettings(title)
}
