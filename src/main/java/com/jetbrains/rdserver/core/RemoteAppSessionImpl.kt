/*
 * A client app session that passes its constructor arguments straight to ClientAppSessionImpl and
 * adds an accessor for the client id.
 */
package com.jetbrains.rdserver.core

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSessionImpl
import com.intellij.openapi.client.ClientKind
import com.jetbrains.rd.framework.IProtocol

class RemoteAppSessionImpl(clientId: ClientId, name: String, kind: ClientKind, protocol: IProtocol)
  : ClientAppSessionImpl(clientId, name, kind, protocol) {
  /**
   * Java callers see this getter as remoteClientId.
   */
  @JvmName("remoteClientId")
  fun getClientId(): ClientId = clientId
}
