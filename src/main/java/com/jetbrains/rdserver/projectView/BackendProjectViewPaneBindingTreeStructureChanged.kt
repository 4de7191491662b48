/*
 * Returns a suspend lambda resyncing from root; a null root throws when invoked.
 */
package com.jetbrains.rdserver.projectView

fun BackendProjectViewPaneBinding.treeStructureChanged(root: Any?): suspend () -> Unit = {
  startSyncingSuspending(root!!)
}
