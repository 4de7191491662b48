// Stand-in for the IDE platform (not the real library): topics, connections that subscribe to them, and publishers that call every subscriber.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

/**
 * In this stub a topic holds only its listener class, unlike the platform's Topic, which also
 * carries a display name and a broadcast direction.
 */
class Topic<L : Any>(val listenerClass: Class<L>)

class MessageBusConnection internal constructor(private val bus: MessageBus) : Disposable {
  internal val subscriptions = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

  fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
    subscriptions.add(topic to handler)
  }

  override fun dispose() {
    bus.connections.remove(this)
  }
}

class MessageBus {
  internal val connections = CopyOnWriteArrayList<MessageBusConnection>()

  fun connect(parent: Disposable): MessageBusConnection =
    MessageBusConnection(this).also { connections.add(it); Disposer.register(parent, it) }

  fun <L : Any> syncPublisher(topic: Topic<L>): L = topic.listenerClass.cast(
    Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { _, method, args ->
      for (handler in connections.flatMap { it.subscriptions }.filter { it.first === topic }.map { it.second }) {
        try {
          method.invoke(handler, *(args ?: emptyArray()))
        }
        catch (e: InvocationTargetException) {
          throw e.targetException
        }
      }
      null
    })
}
