// Stand-in for the IDE platform (not the real library): carries out commands, keeping each one carried out and each message shown.
package com.intellij.lang.impl.modcommand

import com.intellij.modcommand.ActionContext
import com.intellij.modcommand.ModCommand
import com.intellij.modcommand.ModCommandExecutor
import com.intellij.modcommand.ModCompositeCommand
import com.intellij.modcommand.ModDisplayMessage
import com.intellij.modcommand.ModNothing
import com.intellij.openapi.editor.Editor
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Commands are only appended to executed, never applied, whereas the platform's executor edits
 * files, navigates and shows UI.
 */
open class ModCommandExecutorImpl : ModCommandExecutor {
  val executed = CopyOnWriteArrayList<ModCommand>()

  override fun executeInteractively(context: ActionContext, command: ModCommand, editor: Editor?) {
    if (command is ModCompositeCommand) command.commands().forEach { executeInteractively(context, it, editor) }
    else executed.add(command)
  }

  override fun executeInBatch(context: ActionContext, command: ModCommand): ModCommandExecutor.BatchExecutionResult = when (command) {
    is ModCompositeCommand -> command.commands().map { executeInBatch(context, it) }.firstOrNull { it != ModCommandExecutor.Result.SUCCESS } ?: ModCommandExecutor.Result.SUCCESS
    is ModNothing -> ModCommandExecutor.Result.NOTHING
    is ModDisplayMessage -> if (command.kind == ModDisplayMessage.MessageKind.ERROR) ModCommandExecutor.ErrorMessage(command.messageText) else ModCommandExecutor.Result.SUCCESS
    else -> ModCommandExecutor.Result.SUCCESS.also { executed.add(command) }
  }
}
