// Stand-in for the split-mode transport (not the real library): opens a client's connection for a lifetime.
package com.intellij.platform.split.connection.client.session.transport

import com.jetbrains.rd.util.lifetime.Lifetime

fun interface SessionConnector {
  suspend fun connect(lifetime: Lifetime)
}
