// Stand-in for the thin client (not the real program): a peer on the other end of the protocol that answers from its own state.
package com.jetbrains.thinclient

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSessionImpl
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.client.ClientProjectSessionImpl
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.portForwardingModel
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

class ThinClient(val name: String, val kind: ClientKind) {
  val protocol = Protocol(name)
  val lifetime = LifetimeDefinition()
  var acceptsReverseForwarding: Boolean = true
  val openedUrls = ArrayList<String>()
  var session: ClientAppSessionImpl? = null
    private set

  init {
    protocol.portForwardingModel.askReverseForwardingConfirmation.set { acceptsReverseForwarding }
    protocol.portForwardingModel.openInBrowser.advise(lifetime) { openedUrls.add(it) }
  }

  fun connect(): ClientAppSessionImpl {
    val newSession = ClientAppSessionImpl(ClientId(name), name, kind, protocol)
    ClientSessionsManager.addSession(newSession)
    session = newSession
    return newSession
  }

  fun openProject(project: Project): ClientProjectSessionImpl = session!!.openProjectSession(project)

  fun disconnect() {
    session?.let { ClientSessionsManager.removeSession(it) }
    session = null
    lifetime.terminate()
  }
}
