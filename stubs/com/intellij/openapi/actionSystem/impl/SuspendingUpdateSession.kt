// Stand-in for the IDE platform (not the real library): one update of actions, caching each presentation and children list it computes.
package com.intellij.openapi.actionSystem.impl

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.application.ApplicationManager
import java.util.Collections

interface SuspendingUpdateSession {
  suspend fun presentationEx(action: AnAction): Presentation

  suspend fun children(group: ActionGroup): List<AnAction>
}

class SuspendingUpdateSessionInternal(private val dataContext: DataContext) : SuspendingUpdateSession {
  private val caches: MutableMap<Pair<AnAction, String>, Any> = Collections.synchronizedMap(LinkedHashMap())

  override suspend fun presentationEx(action: AnAction): Presentation = cached(action, "presentation") {
    action.templatePresentation.clone().also { onUpdateThread(action) { action.update(AnActionEvent(dataContext, it)) } }
  }

  override suspend fun children(group: ActionGroup): List<AnAction> = cached(group, "children") {
    onUpdateThread(group) { group.getChildren(AnActionEvent(dataContext)).toList() }
  }

  fun visitCaches(visitor: (AnAction, String, Any) -> Unit) {
    val entries = synchronized(caches) { caches.entries.toList() }
    entries.forEach { visitor(it.key.first, it.key.second, it.value) }
  }

  private fun <T : Any> cached(action: AnAction, key: String, compute: () -> T): T {
    @Suppress("UNCHECKED_CAST")
    synchronized(caches) { caches[action to key] }?.let { return it as T }
    return compute().also { caches[action to key] = it }
  }

  private fun <T> onUpdateThread(action: AnAction, block: () -> T): T {
    var result: Result<T>? = null
    val run = Runnable { result = runCatching(block) }
    // Actions not set to EDT run on whatever thread calls this, the event thread included; the
    // platform runs BGT updates on a background thread.
    if (action.getActionUpdateThread() == ActionUpdateThread.EDT) ApplicationManager.getApplication().invokeAndWait(run) else run.run()
    return result!!.getOrThrow()
  }
}
