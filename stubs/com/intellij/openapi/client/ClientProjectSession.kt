// Stand-in for the IDE platform (not the real library): a client's session in one project, with its client-level project services.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.plugins.ServiceLevel
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.ComponentManagerImpl
import com.intellij.openapi.project.Project

interface ClientProjectSession : ComponentManager {
  val project: Project
  val appSession: ClientAppSession
  val clientId: ClientId
    get() = appSession.clientId
  val isLocal: Boolean
    get() = appSession.isLocal
  val isRemote: Boolean
    get() = appSession.isRemote
  val isController: Boolean
    get() = appSession.isController
  val isGuest: Boolean
    get() = appSession.isGuest
  val isOwner: Boolean
    get() = appSession.isOwner
  val name: String
    get() = appSession.name
}

open class ClientProjectSessionImpl(override val project: Project, override val appSession: ClientAppSessionImpl)
  : ComponentManagerImpl(ServiceLevel.PROJECT), ClientProjectSession {
  override fun acceptsClient(client: String?): Boolean = client != null && appSession.matches(ClientKind.valueOf(client.uppercase()))

  override fun constructorArguments(): List<Any> = listOf(this, project, appSession)

  init {
    for (startup in com.intellij.ide.plugins.PluginXml.extensions.filter { it.tagName == "clientProjectSessionStartup" && acceptsClient(it.getAttribute("client")) }) {
      getService(Class.forName(startup.getAttribute("service"), true, javaClass.classLoader))
    }
  }
}
