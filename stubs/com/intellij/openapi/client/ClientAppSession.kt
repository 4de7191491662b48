// Stand-in for the IDE platform (not the real library): a client's application-level session, with its client-level services.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.plugins.ServiceLevel
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.components.ComponentManagerImpl
import com.jetbrains.rd.framework.IProtocol

enum class ClientKind {
  ALL,
  LOCAL,
  REMOTE,
  CONTROLLER,
  GUEST,
  OWNER
}

interface ClientAppSession : ComponentManagerEx {
  val clientId: ClientId
  val name: String
  val isLocal: Boolean
  val isRemote: Boolean
  val isController: Boolean
  val isGuest: Boolean
  val isOwner: Boolean
  val projectSessions: List<ClientProjectSession>
  val isDisposed: Boolean
}

open class ClientAppSessionImpl(
  override val clientId: ClientId,
  override val name: String,
  private val kind: ClientKind,
  val protocol: IProtocol
) : ComponentManagerImpl(ServiceLevel.APP), ClientAppSession {
  override val isLocal: Boolean
    get() = kind == ClientKind.LOCAL || kind == ClientKind.OWNER
  override val isRemote: Boolean
    get() = !isLocal
  override val isController: Boolean
    get() = kind == ClientKind.CONTROLLER
  override val isGuest: Boolean
    get() = kind == ClientKind.GUEST
  override val isOwner: Boolean
    get() = kind == ClientKind.OWNER

  fun matches(kind: ClientKind): Boolean = when (kind) {
    ClientKind.ALL -> true
    ClientKind.LOCAL -> isLocal
    ClientKind.REMOTE -> isRemote
    ClientKind.CONTROLLER -> isController
    ClientKind.GUEST -> isGuest
    ClientKind.OWNER -> isOwner
  }

  override val projectSessions: MutableList<ClientProjectSession> = java.util.concurrent.CopyOnWriteArrayList()

  fun openProjectSession(project: com.intellij.openapi.project.Project): ClientProjectSessionImpl =
    ClientProjectSessionImpl(project, this).also { projectSessions.add(it) }

  override fun dispose() {
    projectSessions.forEach { it.dispose() }
    super.dispose()
  }

  override fun acceptsClient(client: String?): Boolean = client != null && matches(ClientKind.valueOf(client.uppercase()))

  override fun constructorArguments(): List<Any> = listOf(this)
}

object ClientSessionsManager {
  private val appSessions = java.util.concurrent.CopyOnWriteArrayList<ClientAppSessionImpl>()

  @JvmStatic
  fun getAppSessions(kind: ClientKind): List<ClientAppSession> = appSessions.filter { it.matches(kind) }

  @JvmStatic
  fun getProjectSessions(project: com.intellij.openapi.project.Project, kind: ClientKind): List<ClientProjectSession> =
    appSessions.filter { it.matches(kind) }.flatMap { it.projectSessions }.filter { it.project == project }

  @JvmStatic
  fun getAppSession(clientId: ClientId): ClientAppSession? = appSessions.firstOrNull { it.clientId == clientId }

  fun addSession(session: ClientAppSessionImpl) {
    appSessions.add(session)
    ClientSessionListener.EP.extensionList.forEach { it.sessionStarted(session) }
  }

  fun removeSession(session: ClientAppSessionImpl) {
    appSessions.remove(session)
    session.dispose()
  }
}
