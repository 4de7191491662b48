/*
 * Tool window manager of a backend project that keeps, beside the host's own windows, one facade
 * per client and tool window id. Lookups key on ClientId.current, so each call answers for the
 * client it runs under. getToolWindow falls back to the host's window when no facade exists. Show,
 * hide and activate only set the state in the client's BeToolWindow model and track the active id
 * per client.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowEP
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.impl.ToolWindowManagerImpl
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorMode
import com.intellij.ui.viewModel.extraction.ToolWindowViewModelExtractor
import com.jetbrains.ide.model.uiautomation.BeToolWindow
import com.jetbrains.ide.model.uiautomation.BeToolWindowState
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.ConcurrentHashMap

/**
 * Takes the first extractor that applies to the id; the session plays no part.
 */
internal fun findViewModelExtractor(id: String, @Suppress("UNUSED_PARAMETER") session: ClientProjectSession): ToolWindowViewModelExtractor? =
  ToolWindowViewModelExtractor.EP_NAME.findFirstSafe { it.isApplicable(id) }

internal fun findToolWindowFactory(id: String): ToolWindowFactory? = ToolWindowEP.EP_NAME.findFirstSafe { it.id == id }?.getToolWindowFactory()

// The project's tool window manager on the backend: each client's tool windows, answered for the current client.
class BackendServerToolWindowManager(private val project: Project) : ToolWindowManagerImpl() {
  private class ClientToolWindow(val toolWindow: BackendToolWindow, val model: BeToolWindow)

  private val clientToolWindows = ConcurrentHashMap<Pair<ClientId, String>, ClientToolWindow>()
  private val activeIds = ConcurrentHashMap<ClientId, String>()

  // A tool window the client shows: its facade on the host, while the lifetime lasts, if its mode is per client.
  internal fun registerClientToolWindow(session: ClientProjectSession, id: String, model: BeToolWindow, lifetime: Lifetime): BackendToolWindow? {
    /**
     * Returns null, with nothing registered, for a session of another project or a tool window
     * whose mode is not per client.
     */
    if (session.project != project) return null
    if (BackendToolWindowModeProvider.getBackendToolWindowMode(id, session) != ToolWindowExtractorMode.PER_CLIENT) return null
    val key = session.clientId to id
    val toolWindow = BackendToolWindow(id, session, model, findToolWindowFactory(id), lifetime)
    val entry = ClientToolWindow(toolWindow, model)
    clientToolWindows[key] = entry
    /**
     * Disposes the facade only if the entry is still this one, so an old lifetime does not dispose
     * a later registration under the same key.
     */
    lifetime.onTermination { if (clientToolWindows.remove(key, entry)) Disposer.dispose(toolWindow.disposable) }
    toolWindow.init()
    return toolWindow
  }

  private fun current(id: String): ClientToolWindow? = clientToolWindows[ClientId.current to id]

  // A null id gives null. An id with no facade for the current client falls back to the host
  // window.
  override fun getToolWindow(id: String?): ToolWindow? = id?.let { current(it)?.toolWindow ?: super.getToolWindow(it) }

  fun getHostToolWindow(id: String): ToolWindow? = super.getToolWindow(id)

  fun showToolWindow(id: String) {
    val entry = current(id) ?: return
    entry.toolWindow.createContentIfNeeded()
    // Contents are created before showing. A visible window keeps its state, so an active window
    // is not set back to shown.
    if (!entry.toolWindow.isVisible) entry.model.state.valueOrNull = BeToolWindowState.Shown
  }

  fun hideToolWindow(id: String, @Suppress("UNUSED_PARAMETER") hideSide: Boolean) {
    val entry = current(id) ?: return
    entry.model.state.valueOrNull = BeToolWindowState.Hidden
    // Removes the active id only if it is this id, so hiding another window keeps the active one.
    activeIds.remove(ClientId.current, id)
  }

  override fun activateToolWindow(id: String, runnable: Runnable?, autoFocusContents: Boolean) {
    val entry = current(id) ?: return
    entry.toolWindow.createContentIfNeeded()
    entry.model.state.valueOrNull = BeToolWindowState.Active
    activeIds[ClientId.current] = id
    runnable?.run()
  }

  fun isActiveToolWindow(id: String): Boolean = activeIds[ClientId.current] == id

  fun unregisterToolWindow(id: String) {
    hideToolWindow(id, false)
    // Hiding first updates the client model and the active id; then the entry is removed and its
    // facade disposed.
    clientToolWindows.remove(ClientId.current to id)?.let { Disposer.dispose(it.toolWindow.disposable) }
  }
}
