/*
 * Serves the Alt+Enter menu for one client session. On each request with an editor index, it wraps
 * every intention the intention manager lists as available, with its options and icon. It then
 * builds the menu model under a lifetime nested in the host's own lifetime. Starting a new menu
 * ends the previous one, and disposing the host ends all of them.
 */
package com.jetbrains.rdserver.ui.intentions

import com.intellij.codeInsight.intention.IntentionActionWithOptions
import com.intellij.codeInsight.intention.IntentionManager
import com.intellij.codeInsight.intention.impl.CachedIntentions
import com.intellij.codeInsight.intention.impl.IntentionActionWithTextCaching
import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Iconable
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.editor.ClientEditorManager
import com.intellij.openapi.rd.util.setSuspendPreserveClientId
import com.jetbrains.ide.model.popups.intentionsMenuModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.protocol

// Answers the client's request for the Alt+Enter menu of one of its editors; a new menu ends the previous one.
class BackendAltEnterHost(private val session: ClientProjectSession) : Disposable {
  private val lifetime = LifetimeDefinition()
  private var menuLifetime: LifetimeDefinition? = null

  init {
    ClientId.withExplicitClientId(session.clientId) {
      session.appSession.protocol.intentionsMenuModel.requestMenu.setSuspendPreserveClientId { editorIndex: Int ->
        val editor = ClientEditorManager.getEditors(session.clientId).getOrNull(editorIndex) ?: return@setSuspendPreserveClientId null
        val cachedIntentions = CachedIntentions()
        IntentionManager.getInstance().availableIntentions.mapTo(cachedIntentions.intentions) { IntentionActionWithTextCaching(it, (it as? IntentionActionWithOptions)?.options.orEmpty(), icon = (it as? Iconable)?.getIcon(0)) }
        // Ends the previous menu before the new one is built, so at most one menu model is alive
        // at a time.
        menuLifetime?.terminate()
        val nextLifetime = lifetime.createNested().also { menuLifetime = it }
        AltEnterMenu(session, editor).createModel(nextLifetime, cachedIntentions)
      }
    }
  }

  override fun dispose() {
    lifetime.terminate()
  }
}
