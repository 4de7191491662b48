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

class ModChooseAction(val title: String) : ModCommand
class ModCopyToClipboard(val content: String) : ModCommand
class ModOpenUrl(val url: String) : ModCommand
class ModCreateFile(val path: String) : ModCommand
class ModDeleteFile(val path: String) : ModCommand
class ModMoveFile(val path: String, val target: String) : ModCommand
class ModHighlight(val ranges: List<IntRange>) : ModCommand
class ModNavigate(val path: String, val offset: Int) : ModCommand
object ModNothing : ModCommand
class ModStartRename(val path: String) : ModCommand
class ModStartTemplate(val path: String) : ModCommand
class ModUpdateFileText(val path: String, val oldText: String, val newText: String) : ModCommand
class ModUpdateReferences(val path: String) : ModCommand
class ModUpdateSystemOptions(val options: Map<String, Any?>) : ModCommand
class ModShowConflicts(val conflicts: List<String>) : ModCommand
class ModEditOptions(val title: String) : ModCommand

class ActionContext(val project: com.intellij.openapi.project.Project)

interface ModCommandExecutor {
  fun executeInteractively(context: ActionContext, command: ModCommand, editor: com.intellij.openapi.editor.Editor?)

  fun executeInBatch(context: ActionContext, command: ModCommand): BatchExecutionResult

  interface BatchExecutionResult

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
