// Stand-in for the split-mode UI helpers (not the real library): the text of each keystroke of a shortcut set.
package com.jetbrains.rd.ui.util

import com.intellij.openapi.actionSystem.ShortcutSet
import java.awt.event.InputEvent
import java.awt.event.KeyEvent

fun getStringPresentation(shortcutSet: ShortcutSet): List<String>? =
  shortcutSet.keyStrokes.map { listOf(InputEvent.getModifiersExText(it.modifiers), KeyEvent.getKeyText(it.keyCode)).filter(String::isNotEmpty).joinToString("+") }.ifEmpty { null }
