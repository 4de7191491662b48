package com.jetbrains.rdserver.ui.feelLuckUi

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service

interface FeelLuckyUiMarker

// Per client: the marker that tags the UI opened while a block runs (the popups read it to know what opened them).
class BackendFeelLuckyUiHelper {
  private val markers = ThreadLocal<FeelLuckyUiMarker?>()

  val currentMarker: FeelLuckyUiMarker?
    get() = markers.get()

  fun <T> executeWithUiInteractionMarker(marker: FeelLuckyUiMarker, block: () -> T): T {
    val previous = markers.get()
    markers.set(marker)
    try {
      return block()
    }
    finally {
      markers.set(previous)
    }
  }

  companion object {
    fun getInstance(session: ClientAppSession): BackendFeelLuckyUiHelper = session.service()
  }
}
