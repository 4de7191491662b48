// Stand-in for the IDE platform (not the real library): a line between actions of a group.
package com.intellij.openapi.actionSystem

class Separator : AnAction() {
  override fun actionPerformed(e: AnActionEvent) {
  }
}
