// Stand-in for the IDE platform (not the real library): a placeholder action that does nothing.
package com.intellij.openapi.actionSystem

class EmptyAction : AnAction() {
  override fun actionPerformed(e: AnActionEvent) {
  }
}
