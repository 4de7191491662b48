// Stand-in for the IDE platform (not the real library): saves documents and refreshes files from disk; counts the refreshes it schedules.
package com.intellij.ide

import java.util.concurrent.atomic.AtomicInteger

class SaveAndSyncHandler {
  val scheduledRefreshes = AtomicInteger()

  /**
   * Only counts; refreshes nothing.
   */
  fun scheduleRefresh() {
    scheduledRefreshes.incrementAndGet()
  }

  companion object {
    private val instance = SaveAndSyncHandler()

    @JvmStatic
    fun getInstance(): SaveAndSyncHandler = instance
  }
}
