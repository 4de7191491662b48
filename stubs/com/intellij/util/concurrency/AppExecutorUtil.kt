// Stand-in for the IDE platform (not the real library): the application's shared pool of daemon threads.
package com.intellij.util.concurrency

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object AppExecutorUtil {
  private val service: ExecutorService = Executors.newCachedThreadPool { runnable -> Thread(runnable, "ApplicationPool").also { it.isDaemon = true } }

  @JvmStatic
  fun getAppExecutorService(): ExecutorService = service
}
