/*
 * Wires a remote client's async action calls to BackendAsyncActionHost, then sends the action
 * registry. Each handler blocks its calling thread with runBlocking until its job returns, so the
 * reply is a plain value; local sessions are skipped entirely.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSessionListener
import com.intellij.openapi.components.service
import com.jetbrains.rd.ide.model.asyncActionsModel
import com.jetbrains.rdserver.core.protocol
import kotlinx.coroutines.runBlocking

// When a thin client's session starts: answers its action requests through the BindWithModel* jobs and sends it the action registry.
internal class BackendActionsSessionListener : ClientSessionListener {
  override fun sessionStarted(session: ClientAppSession) {
    if (!session.isRemote) return
    val model = session.protocol.asyncActionsModel
    val host = session.service<BackendAsyncActionHost>()
    model.update.set { runBlocking { BindWithModelUpdate(host, it)() } }
    model.expand.set { runBlocking { BindWithModelExpand(host, it)() } }
    model.children.set { runBlocking { BindWithModelChildren(host, it)() } }
    model.rearrange.set { runBlocking { BindWithModelRearrange(host, it)() } }
    // Handlers are set before the registry is sent, so they are in place while registration runs.
    runBlocking { ActionRegistrationJob(session.service(), model)() }
  }
}
