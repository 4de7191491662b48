// Stand-in for the split-mode platform helpers (not the real library): depth-first walk below a component, the root left out.
package com.jetbrains.rd.platform.util

import javax.swing.JComponent

object TreeTraverse {
  fun descendantsDfs(root: JComponent, children: (JComponent) -> Sequence<JComponent>): Sequence<JComponent> =
    children(root).flatMap { sequenceOf(it) + descendantsDfs(it, children) }

  fun <T : Any> pathToRoot(node: T, parent: (T) -> T?): Sequence<T> = generateSequence(node, parent)
}
