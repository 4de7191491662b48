// Stand-in for the IDE platform (not the real library): a read action computed on a pool thread, unless expired, then finished on the event thread.
package com.intellij.openapi.application

import com.intellij.openapi.project.Project
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import javax.swing.SwingUtilities

class NonBlockingReadAction<T>(private val computation: () -> T) {
  private val expirations = ArrayList<() -> Boolean>()
  private var finish: ((T) -> Unit)? = null

  fun expireWhen(condition: () -> Boolean): NonBlockingReadAction<T> = also { expirations.add(condition) }

  /**
   * The project is ignored here; the platform waits until the project's documents are committed
   * before it computes.
   */
  @Suppress("UNUSED_PARAMETER")
  fun withDocumentsCommitted(project: Project): NonBlockingReadAction<T> = this

  @Suppress("UNUSED_PARAMETER")
  fun finishOnUiThread(modality: ModalityState, consumer: (T) -> Unit): NonBlockingReadAction<T> = also { finish = consumer }

  fun submit(executor: Executor): CompletableFuture<T?> = CompletableFuture.supplyAsync({
    if (expirations.any { it() }) return@supplyAsync null
    val result = computation()
    finish?.let { consumer -> SwingUtilities.invokeLater { if (expirations.none { it() }) consumer(result) } }
    result
  }, executor)
}

object ReadAction {
  @JvmStatic
  fun <T> nonBlocking(computation: () -> T): NonBlockingReadAction<T> = NonBlockingReadAction(computation)
}

suspend fun <T> writeIntentReadAction(action: () -> T): T = action()
