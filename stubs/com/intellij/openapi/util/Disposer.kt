// Stand-in for the IDE platform (not the real library): a tree of disposables; disposing a parent disposes its children first.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object Disposer {
  private val children = ConcurrentHashMap<Disposable, CopyOnWriteArrayList<Disposable>>()

  @JvmStatic
  fun newDisposable(): Disposable = object : Disposable {
    override fun dispose() {}
  }

  /**
   * Unlike the platform, a disposed parent does not throw here.
   */
  @JvmStatic
  fun register(parent: Disposable, child: Disposable) {
    children.computeIfAbsent(parent) { CopyOnWriteArrayList() }.add(child)
  }

  @JvmStatic
  fun dispose(disposable: Disposable) {
    children.remove(disposable)?.reversed()?.forEach { dispose(it) }
    disposable.dispose()
    synchronized(disposed) { disposed.add(disposable) }
  }

  private val disposed = java.util.Collections.newSetFromMap(java.util.WeakHashMap<Disposable, Boolean>())

  @JvmStatic
  fun isDisposed(disposable: Disposable): Boolean = synchronized(disposed) { disposable in disposed }
}
