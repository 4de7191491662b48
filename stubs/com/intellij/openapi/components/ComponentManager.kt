// Stand-in for the IDE platform (not the real library): a holder of services declared in plugin.xml, created on first request or preloaded.
package com.intellij.openapi.components

import com.intellij.ide.plugins.PluginXml
import com.intellij.ide.plugins.ServiceDescriptor
import com.intellij.ide.plugins.ServiceLevel
import com.intellij.openapi.Disposable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap

interface ComponentManager : Disposable {
  fun <T : Any> getService(serviceClass: Class<T>): T
}

abstract class ComponentManagerImpl(private val level: ServiceLevel) : ComponentManager {
  private val services = ConcurrentHashMap<String, Any>()
  var isDisposed: Boolean = false
    private set

  protected abstract fun acceptsClient(client: String?): Boolean

  protected abstract fun constructorArguments(): List<Any>

  override fun <T : Any> getService(serviceClass: Class<T>): T {
    val descriptor = PluginXml.services.firstOrNull { it.level == level && it.serviceInterface == serviceClass.name && acceptsClient(it.client) }
                     ?: error("Service ${serviceClass.name} is not registered at level $level")
    return serviceClass.cast(services.computeIfAbsent(descriptor.serviceInterface) { create(descriptor) })
  }

  /**
   * Loads every service of this level, not only those the platform marks for preloading.
   */
  fun preloadServices(scope: CoroutineScope) {
    for (descriptor in PluginXml.services.filter { it.level == level && acceptsClient(it.client) }) {
      scope.launch { getService(Class.forName(descriptor.serviceInterface, true, javaClass.classLoader)) }
    }
  }

  private fun create(descriptor: ServiceDescriptor): Any {
    val implClass = Class.forName(descriptor.serviceImplementation, true, javaClass.classLoader)
    val args = constructorArguments()
    for (constructor in implClass.declaredConstructors.sortedByDescending { it.parameterCount }) {
      val values = constructor.parameterTypes.map { type -> args.firstOrNull { type.isInstance(it) } ?: break }
      constructor.isAccessible = true
      return constructor.newInstance(*values.toTypedArray())
    }
    error("No constructor of ${implClass.name} fits the arguments $args")
  }

  override fun dispose() {
    isDisposed = true
    services.values.filterIsInstance<Disposable>().forEach { it.dispose() }
    services.clear()
  }
}

inline fun <reified T : Any> ComponentManager.service(): T = getService(T::class.java)

inline fun <reified T : Any> service(): T = com.intellij.openapi.application.ApplicationManager.getApplication().service()
