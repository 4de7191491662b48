// Stand-in for the generated UI automation protocol model (not the real library): text controls and rich text.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.util.reactive.Property

data class RdRichTextPart(val text: String, val foreground: Int?)

data class RdRichText(val parts: List<RdRichTextPart>)

open class BeAbstractText : BeControl() {
  val shortcutIndex = Property(-1)
}

class BeLabel(val multiline: Boolean) : BeAbstractText() {
  val text = Property("")
}

class BeRichText : BeAbstractText() {
  val text = Property<RdRichText?>(null)
}
