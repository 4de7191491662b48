/*
 * Callbacks for connection sessions: settle whether a wire may join by completing the future, and
 * learn that a session closed.
 */
package com.jetbrains.rdserver.connection2

import com.intellij.platform.split.connection.P.U
import com.jetbrains.rdserver.connection.ConnectionSession
import com.jetbrains.rdserver.connection.ConnectionState
import java.util.concurrent.CompletableFuture

interface ActionHandler {
    fun askForConfirmationIfNeeded(sessionId: String, request: SessionManager, wire: U, future: CompletableFuture<ConnectionState>)

    fun onSessionClosed(session: ConnectionSession)
}
