// Stand-in for the IDE platform (not the real library): a set of keystrokes and the common ones.
package com.intellij.openapi.actionSystem

import java.awt.event.KeyEvent
import javax.swing.KeyStroke

class ShortcutSet(vararg keyStrokes: KeyStroke) {
  val keyStrokes: List<KeyStroke> = keyStrokes.toList()
}

object CommonShortcuts {
  @JvmField
  val ENTER = ShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0))

  private val MOVE_UP = ShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0))

  private val MOVE_DOWN = ShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0))

  @JvmStatic
  fun getMoveUp(): ShortcutSet = MOVE_UP

  @JvmStatic
  fun getMoveDown(): ShortcutSet = MOVE_DOWN
}
