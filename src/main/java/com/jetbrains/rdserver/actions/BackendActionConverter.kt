/*
 * Turns an action into the registration model sent to a client: its id, whether it is a group, and
 * optionally its template presentation.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.EmptyAction
import com.intellij.openapi.actionSystem.remoting.ActionWithMergeId
import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.actions.DynamicActionsIdHolder
import com.jetbrains.rd.actions.toModel
import com.jetbrains.rd.ide.model.ActionRegistrationModel

class BackendActionConverter(private val session: ClientAppSession) {
  class Options(val withPresentation: Boolean)

  // A placeholder action is nothing the client could show: it is refused.
  fun createModel(action: AnAction, options: Options): ActionRegistrationModel? {
    if (action is EmptyAction) return null
    /**
     * The id comes from the action manager or the session's holder, then from the action's merge
     * id, and last from getOrCreateId, so every non-placeholder action gets an id.
     */
    val id = BackendActionIdProvider.getId(action, session) ?: (action as? ActionWithMergeId)?.getMergeId()
             ?: session.getService(DynamicActionsIdHolder::class.java).getOrCreateId(action)
    /**
     * With withPresentation off, the model carries null; the async host uses that option for
     * children lists.
     */
    val presentation = if (options.withPresentation) action.templatePresentation.toModel(action) else null
    return ActionRegistrationModel(id, action is ActionGroup, presentation)
  }
}
