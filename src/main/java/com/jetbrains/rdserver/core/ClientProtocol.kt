/*
 * Extension properties that reach the RD protocol from client sessions; a project session uses its
 * app session's protocol.
 */
package com.jetbrains.rdserver.core

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientAppSessionImpl
import com.intellij.openapi.client.ClientProjectSession
import com.jetbrains.rd.framework.IProtocol

/**
 * Requires a ClientAppSessionImpl, otherwise the cast throws ClassCastException.
 */
val ClientAppSession.protocol: IProtocol
  get() = (this as ClientAppSessionImpl).protocol

val ClientProjectSession.protocolModel: IProtocol
  get() = appSession.protocol
