// Stand-in for the IDE platform (not the real library): the identity of a client of the IDE.
package com.intellij.codeWithMe

import kotlinx.coroutines.ThreadContextElement
import kotlin.coroutines.CoroutineContext

data class ClientId(val value: String) {
  companion object {
    val localId: ClientId = ClientId("Host")
    internal val threadClientId = ThreadLocal<ClientId?>()

    val current: ClientId
      get() = threadClientId.get() ?: localId

    fun coroutineContext(): CoroutineContext = current.asContextElement()

    fun <T> withExplicitClientId(clientId: ClientId, action: () -> T): T {
      val previous = threadClientId.get()
      threadClientId.set(clientId)
      try {
        return action()
      }
      finally {
        threadClientId.set(previous)
      }
    }

    fun <T> withClientId(clientId: ClientId, action: () -> T): T = withExplicitClientId(clientId, action)
  }
}

private class ClientIdElement(val clientId: ClientId) : ThreadContextElement<ClientId?> {
  companion object Key : CoroutineContext.Key<ClientIdElement>

  override val key: CoroutineContext.Key<ClientIdElement>
    get() = Key

  override fun updateThreadContext(context: CoroutineContext): ClientId? =
    ClientId.threadClientId.get().also { ClientId.threadClientId.set(clientId) }

  override fun restoreThreadContext(context: CoroutineContext, oldState: ClientId?) {
    ClientId.threadClientId.set(oldState)
  }
}

fun ClientId.asContextElement(): CoroutineContext.Element = ClientIdElement(this)
