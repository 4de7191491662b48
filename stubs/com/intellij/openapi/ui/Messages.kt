// Stand-in for the IDE platform (not the real library): dialogs, answered from the host user's answer kept here.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import javax.swing.Icon
import javax.swing.UIManager

object Messages {
  const val OK: Int = 0
  const val CANCEL: Int = 2
  var userAnswer: Int = OK
  val shownMessages: MutableList<String> = java.util.concurrent.CopyOnWriteArrayList()

  @JvmStatic
  @Suppress("UNUSED_PARAMETER")
  fun showOkCancelDialog(project: Project?, message: String, title: String, okText: String, cancelText: String, icon: Icon?): Int {
    shownMessages.add(message)
    return userAnswer
  }

  @JvmStatic
  fun getWarningIcon(): Icon? = UIManager.getIcon("OptionPane.warningIcon")
}
