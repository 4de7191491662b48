package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.actions.DynamicActionsIdHolder

object BackendActionIdProvider {
  // The id the action manager knows the action by, else the one the client's session already gave it.
  fun getId(action: AnAction, session: ClientAppSession): String? =
    ActionManager.getInstance().getId(action) ?: session.getService(DynamicActionsIdHolder::class.java).getId(action)

  /**
   * Looks up by id in the same order as getId: the action manager first, then the session's
   * dynamic ids.
   */
  fun findAction(id: String, session: ClientAppSession): AnAction? =
    ActionManager.getInstance().getAction(id) ?: session.getService(DynamicActionsIdHolder::class.java).getAction(id)
}
