/*
 * Suspendable job that, when invoked, fires a precomputed list of registration models through the
 * async actions model in one batch.
 */
package com.jetbrains.rdserver.actions

import com.jetbrains.rd.ide.model.ActionRegistrationModel
import com.jetbrains.rd.ide.model.AsyncActionsModel

internal class SendActionRegistryJob(
  private val actionsModel: AsyncActionsModel,
  private val models: List<ActionRegistrationModel>,
) {
  suspend operator fun invoke() {
    actionsModel.registerActions.fire(models)
  }
}
