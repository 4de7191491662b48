// Stand-in for the IDE platform (not the real library): runs a task in the background under a progress title.
package com.intellij.platform.ide.progress

import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Title and cancellable are ignored and no progress is shown, unlike the platform.
 */
@Suppress("UNUSED_PARAMETER")
suspend fun <T> withBackgroundProgress(project: Project, title: String, cancellable: Boolean, action: suspend CoroutineScope.() -> T): T =
  withContext(Dispatchers.Default, action)
