/*
 * Carries a client's project view selection as an action timestamp whose key name is that of
 * PROJECT_VIEW_SELECTION, so actions reading that data key get this object and resolve its nodes
 * per project session.
 */
package com.jetbrains.rdserver.actions.timestamps

import com.intellij.openapi.client.ClientProjectSession
import com.jetbrains.rd.ide.model.ProjectViewSelectionTimestampModel
import com.jetbrains.rdserver.actions.ActionTimestamp
import com.jetbrains.rdserver.actions.ActionTimestampKey
import com.jetbrains.rdserver.actions.BackendDataKeys
import com.jetbrains.rdserver.projectView.BackendProjectViewPanes

// The nodes the client has selected in a project view pane, by the ids the pane's binding gave them.
class BackendProjectViewSelection(model: ProjectViewSelectionTimestampModel) :
  ActionTimestamp<ProjectViewSelectionTimestampModel>(NAME, model) {

  companion object {
    val NAME = ActionTimestampKey<BackendProjectViewSelection, ProjectViewSelectionTimestampModel>(BackendDataKeys.PROJECT_VIEW_SELECTION.name)
  }

  /**
   * The data is this object itself; callers resolve nodes through getNodes.
   */
  override fun getData(): BackendProjectViewSelection = this

  /**
   * An unknown pane id gives an empty list.
   */
  fun getNodes(session: ClientProjectSession): List<Any> =
    BackendProjectViewPanes.getInstance(session).bindings[model.paneId]?.getNodes(model.nodeIds) ?: emptyList()
}
