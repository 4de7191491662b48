/*
 * A per-app-session service with one global suppressor. The suppressor counts as suppressed while
 * any reason remains, and each reason lasts until the lifetime it was added with terminates.
 */
package com.jetbrains.rdserver.daemon

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CopyOnWriteArrayList

class BackendMarkupSuppressors {
  private val globalSuppressor = BackendMarkupSuppressor()

  fun getGlobalSuppressor(): BackendMarkupSuppressor = globalSuppressor

  companion object {
    fun getInstance(session: ClientAppSession): BackendMarkupSuppressors = session.getService(BackendMarkupSuppressors::class.java)
  }
}

class BackendMarkupSuppressor {
  private val reasons = CopyOnWriteArrayList<String>()

  val isSuppressed: Boolean
    get() = reasons.isNotEmpty()

  fun suppress(lifetime: Lifetime, reason: String) {
    reasons.add(reason)
    // remove drops only the first equal string, so a reason given twice under two lifetimes stays
    // until both of them end.
    lifetime.onTermination { reasons.remove(reason) }
  }
}
