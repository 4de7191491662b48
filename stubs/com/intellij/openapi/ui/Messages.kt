// Stand-in for the IDE platform (not the real library): dialogs on the event thread, answered with the host user's answers kept here.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.ThreadingAssertions
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.Icon
import javax.swing.UIManager

object Messages {
  const val YES = 0
  const val NO = 1
  const val OK: Int = 0
  const val CANCEL: Int = 2
  var hostUserAnswer: Int = YES
  var userAnswer: Int = OK
  val shownMessages = CopyOnWriteArrayList<String>()

  @JvmStatic
  fun showYesNoDialog(message: String, title: String): Int {
    ThreadingAssertions.assertEventDispatchThread()
    shownMessages.add("$title: $message")
    return hostUserAnswer
  }

  @JvmStatic
  @Suppress("UNUSED_PARAMETER")
  fun showOkCancelDialog(project: Project?, message: String, title: String, okText: String, cancelText: String, icon: Icon?): Int {
    shownMessages.add(message)
    return userAnswer
  }

  @JvmStatic
  fun getWarningIcon(): Icon? = UIManager.getIcon("OptionPane.warningIcon")

  @JvmStatic
  fun showMessageDialog(project: Project?, message: String, title: String, icon: Icon?) {
    shownMessages.add("$title: $message")
  }

  @JvmStatic
  fun getErrorIcon(): Icon? = UIManager.getIcon("OptionPane.errorIcon")
}
