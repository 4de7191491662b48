package com.jetbrains.rdserver.projectView

private fun BackendProjectViewPaneBinding.treeStructureChanged(root: Any?): suspend () -> Unit = {
  startSyncingSuspending(root!!)
}
