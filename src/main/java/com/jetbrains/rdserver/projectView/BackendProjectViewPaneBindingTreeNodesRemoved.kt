/*
 * Returns a suspend lambda that defers the removal update to treeNodesRemovedBackground until
 * invoked.
 */
package com.jetbrains.rdserver.projectView

fun BackendProjectViewPaneBinding.treeNodesRemoved(node: Any?, isLeaf: Boolean, children: List<BackendProjectViewPaneBinding.ChildInfo>): suspend () -> Unit = {
  treeNodesRemovedBackground(node, isLeaf, children)
}
