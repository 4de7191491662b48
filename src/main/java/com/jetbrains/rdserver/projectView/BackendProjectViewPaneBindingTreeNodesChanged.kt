/*
 * Returns a suspend lambda that defers the change update to treeNodesChangedBackground until
 * invoked.
 */
package com.jetbrains.rdserver.projectView

fun BackendProjectViewPaneBinding.treeNodesChanged(node: Any?, isLeaf: Boolean, children: List<BackendProjectViewPaneBinding.ChildInfo>): suspend () -> Unit = {
  treeNodesChangedBackground(node, isLeaf, children)
}
