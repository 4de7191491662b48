package com.jetbrains.rdserver.connection2

import com.intellij.platform.split.connection.client.session.transport.SessionConnector
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

class ConnectionLifetimeRunner(
    private val connector: SessionConnector,
    private val lifetimeDefinition: LifetimeDefinition,
) {
    // the definition itself is passed as the connection's lifetime
    suspend fun run() = connector.connect(lifetimeDefinition)
}
