// Stand-in for the IDE platform (not the real library): the session of the current client id, and a loop over sessions of a kind.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.Application

@Suppress("UnusedReceiverParameter")
val Application.currentSession: ClientAppSession
  get() = ClientSessionsManager.getAppSession(ClientId.current) ?: throw IllegalStateException("No session of ${ClientId.current}")

@Suppress("UnusedReceiverParameter")
fun Application.forEachSession(kind: ClientKind, action: (ClientAppSession) -> Unit) {
  ClientSessionsManager.getAppSessions(kind).forEach(action)
}
