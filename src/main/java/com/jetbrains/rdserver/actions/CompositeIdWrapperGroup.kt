package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

// Several actions the client asks about together, under the id the client gave them.
class CompositeIdWrapperGroup(private val id: String, private val actions: List<AnAction>) : ActionGroup() {
  fun getId(): String = id

  fun getActions(): List<AnAction> = actions

  /**
   * Returns a new array on each call, in the given order, and ignores the event.
   */
  override fun getChildren(e: AnActionEvent?): Array<AnAction> = actions.toTypedArray()
}
