// Stand-in for the rd framework (not the real library): a map whose views see each entry for as long as it stays.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.util.concurrent.ConcurrentHashMap

/**
 * Unlike rd's ViewableMap, which is a MutableMap, this one offers only get, set, remove and views,
 * with no size, keys or iteration.
 */
class ViewableMap<K : Any, V : Any> {
  private val storage = ConcurrentHashMap<K, V>()
  private val views = java.util.concurrent.CopyOnWriteArrayList<(K, V) -> Unit>()
  private val entryLifetimes = ConcurrentHashMap<K, MutableList<LifetimeDefinition>>()

  operator fun get(key: K): V? = storage[key]

  operator fun set(key: K, value: V) {
    storage[key] = value
    entryLifetimes.remove(key)?.forEach { it.terminate() }
    views.forEach { it(key, value) }
  }

  fun remove(key: K): V? = storage.remove(key).also { entryLifetimes.remove(key)?.forEach { it.terminate() } }

  fun view(lifetime: Lifetime, handler: (Lifetime, K, V) -> Unit) {
    val view: (K, V) -> Unit = { key, value ->
      val entryLifetime = lifetime.createNested()
      entryLifetimes.getOrPut(key) { java.util.concurrent.CopyOnWriteArrayList() }.add(entryLifetime)
      handler(entryLifetime, key, value)
    }
    storage.forEach(view)
    views.add(view)
    lifetime.onTermination { views.remove(view) }
  }

  fun adviseAddRemove(lifetime: Lifetime, handler: (AddRemove, K, V) -> Unit) {
    view(lifetime) { entryLifetime, key, value ->
      handler(AddRemove.Add, key, value)
      entryLifetime.onTermination { if (lifetime.isAlive) handler(AddRemove.Remove, key, value) }
    }
  }
}

enum class AddRemove { Add, Remove }
