/*
 * Adding a wire: takes a SessionManager and a U, and completes a future with an N later.
 */
package com.jetbrains.rdserver.connection2

import com.intellij.platform.split.connection.P.N
import com.intellij.platform.split.connection.P.U
import java.util.concurrent.CompletableFuture

interface ConnectionService {
    fun addWire(request: SessionManager, wire: U): CompletableFuture<N>
}
