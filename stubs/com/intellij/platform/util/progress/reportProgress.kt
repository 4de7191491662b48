// Stand-in for the IDE platform (not the real library): progress steps of a coroutine.
package com.intellij.platform.util.progress

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

class ProgressReporter(val size: Int)

suspend fun <T> reportProgress(size: Int, action: suspend (reporter: ProgressReporter) -> T): T = action(ProgressReporter(size))

/**
 * The text is ignored here, unlike the platform, which shows it as progress text.
 */
@Suppress("UNUSED_PARAMETER")
suspend fun <T> indeterminateStep(text: String, action: suspend CoroutineScope.() -> T): T = coroutineScope(action)
