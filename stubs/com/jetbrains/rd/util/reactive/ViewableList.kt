// Stand-in for the rd framework (not the real library): a list that reports its adds, updates and removes.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime

interface IViewableList<T> : List<T>, ISource<IViewableList.Event<T>> {
  sealed class Event<T>(val index: Int) {
    class Add<T>(index: Int, val newValue: T) : Event<T>(index)
    class Update<T>(index: Int, val oldValue: T, val newValue: T) : Event<T>(index)
    class Remove<T>(index: Int, val oldValue: T) : Event<T>(index)
  }
}

class ViewableList<T> : AbstractMutableList<T>(), IViewableList<T> {
  private val storage = ArrayList<T>()
  private val change = Signal<IViewableList.Event<T>>()

  override val size: Int
    get() = storage.size

  override fun get(index: Int): T = storage[index]

  override fun add(index: Int, element: T) {
    storage.add(index, element)
    change.fire(IViewableList.Event.Add(index, element))
  }

  override fun removeAt(index: Int): T {
    val old = storage.removeAt(index)
    change.fire(IViewableList.Event.Remove(index, old))
    return old
  }

  override fun set(index: Int, element: T): T {
    val old = storage.set(index, element)
    change.fire(IViewableList.Event.Update(index, old, element))
    return old
  }

  /**
   * Replays an Add per element even for a terminated lifetime, while rd's list does nothing when
   * advised with a lifetime that is not alive.
   */
  override fun advise(lifetime: Lifetime, handler: (IViewableList.Event<T>) -> Unit) {
    storage.forEachIndexed { index, value -> handler(IViewableList.Event.Add(index, value)) }
    change.advise(lifetime, handler)
  }
}
