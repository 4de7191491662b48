// Stand-in for the backend UI DSL (not the real library): shortcuts and double clicks the client reports on a control.
package com.jetbrains.rd.ui.bedsl

import com.intellij.openapi.actionSystem.ShortcutSet
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime

fun <T : BeControl> T.withCustomShortcut(lifetime: Lifetime, shortcut: ShortcutSet, consume: Boolean, action: () -> Unit): T {
  val entry = shortcut to action
  lifetime.bracketIfAlive({ customShortcuts.add(entry) }, { customShortcuts.remove(entry) })
  return this
}

fun <T : BeControl> T.withDoubleClick(lifetime: Lifetime, action: () -> Unit): T {
  doubleClick.advise(lifetime) { action() }
  return this
}
