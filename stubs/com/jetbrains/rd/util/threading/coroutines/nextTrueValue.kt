// Stand-in for the rd framework (not the real library): suspends until a source holds or fires true.
package com.jetbrains.rd.util.threading.coroutines

import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.ISource
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

suspend fun ISource<Boolean>.nextTrueValue(): Boolean = suspendCancellableCoroutine { continuation ->
  val waiting = LifetimeDefinition()
  continuation.invokeOnCancellation { waiting.terminate() }
  advise(waiting) { value -> if (value && waiting.terminate()) continuation.resume(true) }
}
