package com.jetbrains.rdserver.projectView

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.service
import java.util.concurrent.ConcurrentHashMap

// A client project-session service: the project view panes bound for the client, by pane id.
class BackendProjectViewPanes {
  /**
   * Concurrent, because bind writes it and the scope's completion handler removes from it,
   * possibly on another thread.
   */
  val bindings: MutableMap<String, BackendProjectViewPaneBinding> = ConcurrentHashMap()

  companion object {
    // One instance per client project session.
    fun getInstance(session: ClientProjectSession): BackendProjectViewPanes = session.service()
  }
}
