/*
 * Rebuilds on the backend the timestamps a client attached to an action request and serves them to
 * actions as a data context. fromModel maps each known model kind to its backend timestamp, drops
 * unknown kinds, and appends what every registered BackendActionTimestampProvider builds from the
 * same set model.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.codeWithMe.model.SuggestionTimestampModel
import com.jetbrains.rd.ide.model.ActionTimestampSetModel
import com.jetbrains.rd.ide.model.ProjectViewSelectionTimestampModel
import com.jetbrains.rd.ide.model.StatusBarTimestampModel
import com.jetbrains.rdserver.actions.timestamps.BackendProjectViewSelection
import com.jetbrains.rdserver.actions.timestamps.StatusBarTimestamp
import com.jetbrains.rdserver.actions.timestamps.SuggestionTimestamp

class ActionTimestampSet(val timestamps: List<ActionTimestamp<*>>) {
  // The data an action reads by a key's name is the data of the timestamp of that name.
  fun toDataContext(): DataContext = DataContext { dataId -> timestamps.firstOrNull { it.key.name == dataId }?.getData() }

  companion object {
    fun fromModel(session: ClientAppSession, setModel: ActionTimestampSetModel?): ActionTimestampSet {
      // A request without timestamps gives an empty set, so every lookup in its data context
      // yields null.
      if (setModel == null) return ActionTimestampSet(emptyList())
      val own = setModel.timestamps.mapNotNull {
        // A status bar timestamp uses the client's first project session; with none, the entry is
        // dropped.
        when (it) {
          is StatusBarTimestampModel -> session.projectSessions.firstOrNull()?.let { projectSession -> StatusBarTimestamp(projectSession, it.fileEditorId) }
          is SuggestionTimestampModel -> SuggestionTimestamp(it.suggestionId)
          is ProjectViewSelectionTimestampModel -> BackendProjectViewSelection(it)
          else -> null
        }
      }
      // Provider timestamps follow the own ones, so on a duplicate key name toDataContext returns
      // the own one.
      return ActionTimestampSet(own + BackendActionTimestampProvider.EP.extensionList.flatMap { it.createSet(setModel).timestamps })
    }
  }
}

class TimestampUpgradeResult
