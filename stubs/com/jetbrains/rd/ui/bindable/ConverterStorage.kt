// Stand-in for the split-mode UI helpers (not the real library): per client, the host components the client knows by id.
package com.jetbrains.rd.ui.bindable

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.ide.model.BeAbstractPopup
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.Component
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class ConverterStorage {
  private val components = ConcurrentHashMap<Int, Component>()

  fun tryGetComponentByDataId(id: Int): Component? = components[id]

  fun storeComponent(component: Component, model: Any, lifetime: Lifetime) {
    val id = ids.incrementAndGet()
    components[id] = component
    (model as? BeAbstractPopup)?.dataId?.valueOrNull = id
    lifetime.onTermination { components.remove(id) }
  }

  companion object {
    private val ids = AtomicInteger()
    private val storages = ConcurrentHashMap<ClientAppSession, ConverterStorage>()

    @JvmStatic
    fun getInstance(session: ClientAppSession): ConverterStorage = storages.getOrPut(session) { ConverterStorage() }

    @JvmStatic
    fun getComponentId(component: Component?, session: ClientAppSession): Int? =
      getInstance(session).components.entries.firstOrNull { it.value === component }?.key
  }
}
