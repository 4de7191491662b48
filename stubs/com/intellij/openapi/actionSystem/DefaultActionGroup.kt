// Stand-in for the IDE platform (not the real library): an action group holding a list of actions.
package com.intellij.openapi.actionSystem

import java.util.concurrent.CopyOnWriteArrayList

open class DefaultActionGroup : ActionGroup() {
  private val actions = CopyOnWriteArrayList<AnAction>()

  override fun getChildren(e: AnActionEvent?): Array<AnAction> = actions.toTypedArray()

  fun removeAll() {
    actions.clear()
  }

  fun addAll(vararg actions: AnAction) {
    this.actions.addAll(actions)
  }
}
