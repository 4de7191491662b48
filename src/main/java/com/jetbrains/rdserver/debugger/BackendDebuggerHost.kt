package com.jetbrains.rdserver.debugger

import com.intellij.openapi.client.ClientAppSession

/**
 * Returns false for local sessions and for remote clients that are not controllers.
 */
object BackendDebuggerHost {
  // A remote controller sees the host's debugger UI itself.
  fun useLuxDebugger(session: ClientAppSession): Boolean = session.isRemote && session.isController
}
