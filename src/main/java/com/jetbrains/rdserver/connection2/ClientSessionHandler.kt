/*
 * Base class that binds a client session and requires subclasses to supply its ConnectionService.
 */
package com.jetbrains.rdserver.connection2

import com.intellij.openapi.client.ClientSession

abstract class ClientSessionHandler(val clientSession: ClientSession) {
    companion object

    protected abstract fun getConnectionManager(): ConnectionService
}
