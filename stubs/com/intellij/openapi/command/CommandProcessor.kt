// Stand-in for the IDE platform (not the real library): runs commands and tells every open project's undo spy of them.
package com.intellij.openapi.command

import com.intellij.openapi.command.impl.UndoSpy
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager

class CommandProcessor {
  private var currentCommandName: String? = null
  var isUndoTransparentActionInProgress: Boolean = false
    private set

  fun getCurrentCommandName(): String? = currentCommandName

  fun executeCommand(project: Project?, command: Runnable, name: String?, groupId: Any?) {
    runCommand(project, name, groupId, false, command)
  }

  fun runUndoTransparentAction(project: Project?, action: Runnable) {
    isUndoTransparentActionInProgress = true
    try {
      runCommand(project, null, null, true, action)
    }
    finally {
      isUndoTransparentActionInProgress = false
    }
  }

  private fun runCommand(project: Project?, name: String?, groupId: Any?, isTransparent: Boolean, command: Runnable) {
    currentCommandName = name
    try {
      undoSpies().forEach { it.commandStarted(project, UndoConfirmationPolicy.DEFAULT) }
      command.run()
      undoSpies().forEach { it.commandFinished(project, name, groupId, isTransparent) }
    }
    finally {
      currentCommandName = null
    }
  }

  internal fun undoSpies(): List<UndoSpy> = ProjectManager.getOpenProjects().map { it.getService(UndoSpy::class.java) }

  companion object {
    private val instance = CommandProcessor()

    @JvmStatic
    fun getInstance(): CommandProcessor = instance
  }
}
