// Stand-in for the IDE platform (not the real library): an action with its update and perform steps.
package com.intellij.openapi.actionSystem

enum class ActionUpdateThread {
  EDT,
  BGT
}

abstract class AnAction {
  open fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  open fun update(e: AnActionEvent) {
  }

  abstract fun actionPerformed(e: AnActionEvent)

  val templatePresentation: Presentation = Presentation()
}
