// Stand-in for the IDE platform (not the real library): message dialogs on the event thread, answered with the host user's choice held here.
package com.intellij.openapi.ui

import com.intellij.util.concurrency.ThreadingAssertions
import java.util.concurrent.CopyOnWriteArrayList

object Messages {
  const val YES = 0
  const val NO = 1
  var hostUserAnswer: Int = YES
  val shownMessages = CopyOnWriteArrayList<String>()

  @JvmStatic
  fun showYesNoDialog(message: String, title: String): Int {
    ThreadingAssertions.assertEventDispatchThread()
    shownMessages.add("$title: $message")
    return hostUserAnswer
  }
}
