/*
 * Binds a window's Swing tree to client-side local controls and buffers dirty regions until flush
 * sends them. bind walks the root pane and records each binding in localControls. Disposing the
 * disposable terminates the lifetime, which removes those entries. Regions are collected under a
 * lock from any thread, then drained atomically by flush, which also notifies the alarm.
 */
package com.jetbrains.rdserver.lux.adapter

import com.intellij.openapi.Disposable
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.ide.model.LxDrawOperations
import com.jetbrains.rd.ide.model.LxLocalBeControl
import com.jetbrains.rd.ide.model.luxModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.lux.local.LuxBackendLocalBinder
import com.jetbrains.rdserver.lux.util.LuxFlushAwareAlarm
import java.awt.Rectangle
import java.awt.Window
import javax.swing.JComponent
import javax.swing.RootPaneContainer

// One backend window shown to a client: its local controls and the draw operations not yet sent.
class LuxComponentAdapter(val id: Int, val window: Window, val session: ClientAppSession?) {
  val disposable: Disposable = Disposer.newDisposable()
  private val lifetime = LifetimeDefinition()
  /**
   * Keyed by the binder's host component, which can differ from the component that was visited;
   * insertion order is kept.
   */
  val localControls = LinkedHashMap<JComponent, LxLocalBeControl>()
  private val drawOperations = ArrayList<Rectangle>()

  @Volatile
  var isBound: Boolean = false
    private set

  init {
    // The dispose hook clears isBound before terminating the lifetime that releases the bindings.
    Disposer.register(disposable) {
      isBound = false
      lifetime.terminate()
    }
  }

  private val alarm = LuxFlushAwareAlarm(this)

  // Walks the window's components depth first; the first binder of plugin.xml that accepts one binds it and its subtree is skipped.
  fun bind() {
    (window as? RootPaneContainer)?.rootPane?.let { bindTree(it) }
    // Set even when the window has no root pane and nothing was bound.
    isBound = true
  }

  private fun bindTree(component: JComponent) {
    val binder = LuxBackendLocalBinder.EP.extensionList.firstOrNull {
      it.accept(component, this) == LuxBackendLocalBinder.AcceptBehavior.ACCEPT_SKIP_SUBTREE
    }
    if (binder == null) {
      // Only JComponent children are descended into; other AWT children are skipped.
      component.components.filterIsInstance<JComponent>().forEach { bindTree(it) }
      return
    }
    // When a binder accepts but returns null, its subtree stays unbound and is not visited.
    val info = binder.bind(lifetime, component, this) ?: return
    localControls[info.hostComponent] = info.model
    lifetime.onTermination { localControls.remove(info.hostComponent) }
  }

  fun collectDrawOperation(region: Rectangle) {
    synchronized(drawOperations) { drawOperations.add(region) }
  }

  fun drawOperationsCollected(): Int = synchronized(drawOperations) { drawOperations.size }

  fun flush() {
    // Copying and clearing happen in one locked step, so regions collected meanwhile go to the
    // next flush.
    val operations = synchronized(drawOperations) { drawOperations.toList().also { drawOperations.clear() } }
    // Without a session the regions are dropped, but the alarm is still notified.
    session?.protocol?.luxModel?.drawOperations?.fire(LxDrawOperations(id, operations))
    alarm.notifyFlush()
  }
}
