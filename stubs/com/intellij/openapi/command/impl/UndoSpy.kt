// Stand-in for the IDE platform (not the real library): a project's listener of commands and undoable actions.
package com.intellij.openapi.command.impl

import com.intellij.openapi.command.UndoConfirmationPolicy
import com.intellij.openapi.command.undo.UndoableAction
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project

enum class UndoableActionType {
  LOCAL,
  GLOBAL
}

interface UndoSpy {
  fun commandStarted(project: Project?, undoConfirmationPolicy: UndoConfirmationPolicy)

  fun undoableActionAdded(project: Project?, action: UndoableAction, type: UndoableActionType)

  fun commandFinished(project: Project?, commandName: String?, commandGroupId: Any?, isTransparent: Boolean)

  fun undoRedoPerformed(project: Project?, editor: FileEditor?, isUndo: Boolean)

  fun commandMergerFlushed(project: Project?)
}
