/*
 * Marks client project sessions that receive messages for a Solution. Weak keys let a session drop
 * out once nothing else holds it. The synchronized wrapper serializes access to the map.
 */
package com.jetbrains.rdserver.protocol

import com.intellij.openapi.client.ClientProjectSession
import com.jetbrains.rd.ide.model.Solution
import java.util.Collections
import java.util.WeakHashMap

class PerClientProtocolExtListenerManager {
  private val delivering: MutableMap<ClientProjectSession, Solution> = Collections.synchronizedMap(WeakHashMap())

  fun startDeliveringMessages(projectSession: ClientProjectSession, solution: Solution) {
    delivering[projectSession] = solution
  }

  fun isDeliveringMessages(projectSession: ClientProjectSession): Boolean = delivering.containsKey(projectSession)
}
