package com.jetbrains.rdserver.lux.services

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.openapi.util.Disposer
import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import java.awt.Window
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

// The windows shown to clients, by adapter id.
class LuxHostService {
  private val adapters = ConcurrentHashMap<Int, LuxComponentAdapter>()
  private val ids = AtomicInteger()

  fun getAdapter(id: Int): LuxComponentAdapter? = adapters[id]

  // The window's adapter, bound now and forgotten once its disposable is disposed.
  fun showWindow(window: Window, session: ClientAppSession?): LuxComponentAdapter {
    // Ids start at 1 and are never reused.
    val adapter = LuxComponentAdapter(ids.incrementAndGet(), window, session)
    // Put in the map before bind, so a window's binders can already look its adapter up by id.
    adapters[adapter.id] = adapter
    // Disposing the adapter removes it from the map.
    Disposer.register(adapter.disposable) { adapters.remove(adapter.id) }
    adapter.bind()
    return adapter
  }

  companion object {
    @JvmStatic
    fun getInstance(): LuxHostService = service()
  }
}
