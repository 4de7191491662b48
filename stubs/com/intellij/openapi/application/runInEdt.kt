// Stand-in for the IDE platform (not the real library): runs code on the event thread, at once when already there.
package com.intellij.openapi.application

fun runInEdt(runnable: () -> Unit) {
  val application = ApplicationManager.getApplication()
  if (application.isDispatchThread) runnable() else application.invokeLater(runnable)
}
