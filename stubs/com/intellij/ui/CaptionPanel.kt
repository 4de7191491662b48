// Stand-in for the IDE platform (not the real library): a popup's caption, and the caption with a title and icons.
package com.intellij.ui

import javax.swing.Icon
import javax.swing.JPanel

open class CaptionPanel : JPanel() {
  var text: String? = null

  @JvmName("setCaptionText")
  fun setText(text: String?) {
    this.text = text
  }
}

class TitlePanel(val regular: Icon?, val inactive: Icon?) : CaptionPanel()
