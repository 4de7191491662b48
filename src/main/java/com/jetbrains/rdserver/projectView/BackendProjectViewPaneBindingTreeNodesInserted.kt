/*
 * Returns a suspend lambda that defers the insertion update to treeNodesInsertedBackground until
 * invoked.
 */
package com.jetbrains.rdserver.projectView

fun BackendProjectViewPaneBinding.treeNodesInserted(node: Any?, isLeaf: Boolean, children: List<BackendProjectViewPaneBinding.ChildInfo>): suspend () -> Unit = {
  treeNodesInsertedBackground(node, isLeaf, children)
}
