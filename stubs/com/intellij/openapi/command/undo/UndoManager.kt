// Stand-in for the IDE platform (not the real library): a project's undo manager, which tells the undo spies of each undoable action.
package com.intellij.openapi.command.undo

import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.command.impl.UndoableActionType
import com.intellij.openapi.project.Project

abstract class UndoManager(private val project: Project) {
  /**
   * Tells the spies only; nothing becomes undoable.
   */
  fun undoableActionPerformed(action: UndoableAction) {
    val type = if (action.isGlobal) UndoableActionType.GLOBAL else UndoableActionType.LOCAL
    CommandProcessor.getInstance().undoSpies().forEach { it.undoableActionAdded(project, action, type) }
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): UndoManager = project.getService(UndoManager::class.java)
  }
}
