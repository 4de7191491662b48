// Stand-in for the IDE platform (not the real library): a titled border and a border that carries a name.
package com.intellij.ui.border

import java.awt.Component
import java.awt.Graphics
import java.awt.Insets
import javax.swing.border.Border
import javax.swing.border.EmptyBorder

class IdeaTitledBorder(val title: String, indent: Int, val outsideInsets: Insets) : EmptyBorder(outsideInsets) {
  val insideInsets = Insets(0, indent, 0, 0)
}

class NamedBorder(val name: String, private val delegate: Border) : Border {
  override fun paintBorder(c: Component?, g: Graphics?, x: Int, y: Int, width: Int, height: Int) = delegate.paintBorder(c, g, x, y, width, height)

  override fun getBorderInsets(c: Component?): Insets = delegate.getBorderInsets(c)

  override fun isBorderOpaque(): Boolean = delegate.isBorderOpaque
}
