package com.jetbrains.rdserver.projectView

import kotlinx.coroutines.CoroutineScope

// The block itself does no work in the scope.
fun BackendProjectViewPaneBinding.waitTreeModelReady(): suspend CoroutineScope.() -> Unit = {
}
