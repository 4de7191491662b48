/*
 * Suspendable job that, when invoked, has the host send its action registry through the given
 * model.
 */
package com.jetbrains.rdserver.actions

import com.jetbrains.rd.ide.model.AsyncActionsModel

internal class ActionRegistrationJob(
  private val host: BackendActionsRegistrationHost,
  private val model: AsyncActionsModel,
) {
  suspend operator fun invoke() {
    host.sendActionRegistry(model)
  }
}
