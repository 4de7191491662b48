// Stand-in for the IDE platform (not the real library): the commands an action returns for the platform to carry out.
package com.intellij.modcommand

sealed interface ModCommand {
  companion object {
    @JvmStatic
    fun error(message: String): ModCommand = ModDisplayMessage(message, ModDisplayMessage.MessageKind.ERROR)
  }
}

class ModCompositeCommand(private val commands: List<ModCommand>) : ModCommand {
  fun commands(): List<ModCommand> = commands
}

class ModDisplayMessage(val messageText: String, val kind: MessageKind) : ModCommand {
  enum class MessageKind {
    INFORMATION,
    ERROR
  }
}

/**
 * These carry no fields here, unlike most of the platform's command records, which hold files,
 * text or offsets.
 */
class ModChooseAction : ModCommand
class ModCopyToClipboard : ModCommand
class ModOpenUrl : ModCommand
class ModCreateFile : ModCommand
class ModDeleteFile : ModCommand
class ModMoveFile : ModCommand
class ModHighlight : ModCommand
class ModNavigate : ModCommand
object ModNothing : ModCommand
class ModStartRename : ModCommand
class ModStartTemplate : ModCommand
class ModUpdateFileText : ModCommand
class ModUpdateReferences : ModCommand
class ModUpdateSystemOptions : ModCommand
class ModShowConflicts : ModCommand
class ModEditOptions : ModCommand

class ActionContext(val project: com.intellij.openapi.project.Project)

interface ModCommandExecutor {
  fun executeInteractively(context: ActionContext, command: ModCommand, editor: com.intellij.openapi.editor.Editor?)

  fun executeInBatch(context: ActionContext, command: ModCommand): BatchExecutionResult

  interface BatchExecutionResult

  /**
   * The platform's Result also has INTERACTIVE, CONFLICTS and ABORT.
   */
  enum class Result : BatchExecutionResult {
    SUCCESS,
    NOTHING
  }

  class ErrorMessage(val message: String) : BatchExecutionResult

  companion object {
    @JvmStatic
    fun getInstance(): ModCommandExecutor = com.intellij.openapi.components.service()
  }
}
