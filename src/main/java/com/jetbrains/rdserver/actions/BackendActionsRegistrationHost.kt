/*
 * Registration walks every action the action manager knows, hooks a listener to each template
 * presentation and sends all converted models in one SendActionRegistryJob. Each listener is kept
 * with its action so dispose can detach it; adding and disposing both lock the list.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.ide.model.AsyncActionsModel

// A client-session service: sends the client the registry of actions and registers an action again when its presentation changes.
class BackendActionsRegistrationHost(session: ClientAppSession) : Disposable {
  val converter: BackendActionConverter = BackendActionConverter(session)
  private val listeners = ArrayList<Pair<AnAction, RegistrationChangeListener>>()

  suspend fun sendActionRegistry(model: AsyncActionsModel) {
    val options = BackendActionConverter.Options(withPresentation = true)
    val manager = ActionManager.getInstance()
    // Ids the manager does not resolve to an action are skipped.
    val actions = manager.getActionIds().mapNotNull { manager.getAction(it) }
    for (action in actions) {
      val listener = RegistrationChangeListener(this, action, options, model)
      action.templatePresentation.addPropertyChangeListener(listener)
      synchronized(listeners) { listeners.add(action to listener) }
    }
    // Placeholder actions still get listeners but are left out of the sent registry, since the
    // converter refuses them.
    SendActionRegistryJob(model, actions.mapNotNull { converter.createModel(it, options) })()
  }

  override fun dispose() {
    synchronized(listeners) {
      listeners.forEach { (action, listener) -> action.templatePresentation.removePropertyChangeListener(listener) }
      listeners.clear()
    }
  }
}
