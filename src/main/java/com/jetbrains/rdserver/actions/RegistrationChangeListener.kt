/*
 * Listens for property changes on one action and, on each change, rebuilds its registration model
 * on the event dispatch thread and fires it to the client.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.application.runInEdt
import com.jetbrains.rd.ide.model.AsyncActionsModel
import java.beans.PropertyChangeEvent
import java.beans.PropertyChangeListener

class RegistrationChangeListener(
  private val host: BackendActionsRegistrationHost,
  private val action: AnAction,
  private val options: BackendActionConverter.Options,
  private val model: AsyncActionsModel,
) : PropertyChangeListener {
  override fun propertyChange(evt: PropertyChangeEvent) {
    runInEdt {
      // The local model shadows the field, so the fire below must use this.model.
      val model = host.converter.createModel(action, options)
      // A null conversion sends nothing.
      if (model != null) {
        this.model.registerActions.fire(arrayListOf(model))
      }
    }
  }
}
