package com.jetbrains.rdserver.ui.feelLuckUi

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service

interface FeelLuckyUiMarker

// Marks the UI opened from the client's Be controls (a popup closing runs its final runnable under it).
class BeControlsFeelLuckyUiMarker : FeelLuckyUiMarker

// Per client: the marker that tags the UI opened while a block runs (the popups read it to know what opened them).
class BackendFeelLuckyUiHelper {
  /**
   * Per thread: a marker set on one thread is not seen on another.
   */
  private val markers = ThreadLocal<FeelLuckyUiMarker?>()

  val currentMarker: FeelLuckyUiMarker?
    get() = markers.get()

  /**
   * An inner marker hides the outer one until the block returns.
   */
  fun <T> executeWithUiInteractionMarker(marker: FeelLuckyUiMarker, block: () -> T): T = markers.withValue(marker, block)

  // Runs the block under the marker unless a marker is already set, which then stays.
  fun <T> tryExecuteWithUiInteractionMarker(marker: FeelLuckyUiMarker, block: () -> T): T =
    if (currentMarker != null) block() else executeWithUiInteractionMarker(marker, block)

  /**
   * Defaults to false on every thread.
   */
  private val componentPopupAllowed = ThreadLocal.withInitial { false }

  val isComponentPopupAllowed: Boolean
    get() = componentPopupAllowed.get()

  // While the block runs, the popup factory makes the platform's own component popup instead of a client popup.
  fun <T> allowComponentPopup(block: () -> T): T = componentPopupAllowed.withValue(true, block)

  /**
   * Restores the previous value even when the block throws, so nested calls unwind in order.
   */
  private fun <V, T> ThreadLocal<V>.withValue(value: V, block: () -> T): T {
    val previous = get()
    set(value)
    try {
      return block()
    }
    finally {
      set(previous)
    }
  }

  companion object {
    /**
     * One instance per client application session.
     */
    fun getInstance(session: ClientAppSession): BackendFeelLuckyUiHelper = session.service()
  }
}
