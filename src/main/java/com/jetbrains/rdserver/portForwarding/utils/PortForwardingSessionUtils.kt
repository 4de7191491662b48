package com.jetbrains.rdserver.portForwarding.utils

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * A single process-wide map. Being a ConcurrentHashMap, it takes neither null keys nor null
 * values.
 */
object PortForwardingSessionUtils {
  // The port suggestions live for the clients, by the id the client names them with.
  val sessionsMap: MutableMap<UUID, Any> = ConcurrentHashMap()
}
