/*
 * Each request finds its action by id, rebuilds the client's timestamps and runs one suspending
 * update session whose data context joins those timestamps, the first project session and the
 * extra data providers. update returns one presentation, children returns registration models
 * without presentation, and expand and rearrange fill the session and dump its caches into a
 * response of presentations, children and inline actions. The converter is read from the
 * registration host on each use, so registration and replies share one converter.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.impl.SuspendingUpdateSessionInternal
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehavior
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.jetbrains.rd.actions.toModel
import com.jetbrains.rd.ide.model.ActionRegistrationModel
import com.jetbrains.rd.ide.model.ActionTimestampSetModel
import com.jetbrains.rd.ide.model.AsyncActionGroupExpandResponse
import com.jetbrains.rd.ide.model.AsyncActionRearrangeRequest
import com.jetbrains.rd.ide.model.AsyncActionUpdateRequest
import com.jetbrains.rd.ide.model.PresentationModel
import com.jetbrains.rdserver.document.BackendDocumentHost
import kotlinx.coroutines.withContext

// A client-session service: answers the client's requests about actions, each through one update session of the IDE.
class BackendAsyncActionHost(private val session: ClientAppSession) {
  /**
   * Registration models in replies carry no presentation; presentations travel in update results
   * and expand responses.
   */
  private val options = BackendActionConverter.Options(withPresentation = false)
  private val converter: BackendActionConverter
    get() = session.service<BackendActionsRegistrationHost>().converter

  suspend fun updateAction(request: AsyncActionUpdateRequest): PresentationModel {
    val action = findAction(request.actionId)
    return inUpdateSession(request.timestamps) { it.presentationEx(action).toModel(action) }
  }

  /**
   * The id must name a group: a non-group fails the cast and an unknown id throws
   * IllegalArgumentException.
   */
  suspend fun expandGroup(request: AsyncActionUpdateRequest): AsyncActionGroupExpandResponse =
    expand(findAction(request.actionId) as ActionGroup, request.timestamps)

  suspend fun getChildren(request: AsyncActionUpdateRequest): List<ActionRegistrationModel> {
    // Unlike expandGroup, an id that is not a group yields an empty list instead of an error.
    val group = findAction(request.actionId) as? ActionGroup ?: return emptyList()
    // Children whose behavior is FrontendOnly are dropped; actions without a behavior
    // specification are kept.
    return inUpdateSession(request.timestamps) { updateSession ->
      updateSession.children(group)
        .filter { (it as? ActionRemoteBehaviorSpecification)?.behavior != ActionRemoteBehavior.FrontendOnly }
        .mapNotNull { converter.createModel(it, options) }
    }
  }

  /**
   * The requested actions are wrapped under the request's id so they expand as one group; any
   * unknown id fails the whole request.
   */
  suspend fun rearrangeActions(request: AsyncActionRearrangeRequest): AsyncActionGroupExpandResponse =
    expand(CompositeIdWrapperGroup(request.id, request.actionIds.map { findAction(it) }), request.timestamps)

  private suspend fun expand(group: ActionGroup, timestamps: ActionTimestampSetModel?): AsyncActionGroupExpandResponse =
    inUpdateSession(timestamps) { updateSession ->
      updateSession.presentationEx(group)
      for (child in updateSession.children(group)) {
        updateSession.presentationEx(child)
        // The actions of a composite group are groups of their own the client expands at once.
        if (group is CompositeIdWrapperGroup && child is ActionGroup) updateSession.children(child).forEach { updateSession.presentationEx(it) }
      }
      val (presentations, children, inlineActions) = dumpUpdateSessionCaches(updateSession, session, converter, options, group)
      AsyncActionGroupExpandResponse(presentations, children, inlineActions)
    }

  /**
   * The timestamps go both into the coroutine context, as BackendDocumentHost.ActionTimestamps,
   * and into the data context the session reads.
   */
  private suspend fun <T> inUpdateSession(timestamps: ActionTimestampSetModel?, block: suspend (SuspendingUpdateSessionInternal) -> T): T {
    val set = ActionTimestampSet.fromModel(session, timestamps)
    return withContext(BackendDocumentHost.ActionTimestamps(set.timestamps.toTypedArray())) {
      // Data providers see only the first project session; with none, PROJECT_SESSION reads null.
      block(SuspendingUpdateSessionInternal(BackendActionDataProvider.dataContext(set.toDataContext(), session.projectSessions.firstOrNull())))
    }
  }

  /**
   * An unknown id throws, failing the request instead of answering with empty data.
   */
  private fun findAction(id: String): AnAction =
    BackendActionIdProvider.findAction(id, session) ?: throw IllegalArgumentException("No action with id '$id'")
}
