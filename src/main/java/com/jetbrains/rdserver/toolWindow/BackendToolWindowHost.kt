package com.jetbrains.rdserver.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.idea.AppMode

/**
 * Both answers come from global state: the app mode and the current client id.
 */
object BackendToolWindowHost {
  // Tool windows per client exist when this host serves remote clients.
  fun isEnabled(): Boolean = AppMode.isRemoteDevHost()

  // The host's own client has no client tool window content.
  fun isSuppressed(): Boolean = ClientId.current == ClientId.localId
}
