package com.jetbrains.rdserver.document

import com.jetbrains.rdserver.actions.ActionTimestamp
import kotlinx.coroutines.currentCoroutineContext
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

object BackendDocumentHost {
  // The timestamps of the client's action being updated in this coroutine; null outside of one.
  class ActionTimestamps(val timestamps: Array<ActionTimestamp<*>>) : AbstractCoroutineContextElement(Key) {
    companion object Key : CoroutineContext.Key<ActionTimestamps>
  }

  /**
   * Null unless the calling coroutine's context carries ActionTimestamps; the array returned is
   * the element's own.
   */
  suspend fun getActionTimestamps(): Array<ActionTimestamp<*>>? = currentCoroutineContext()[ActionTimestamps]?.timestamps
}
