// Stand-in for the IDE platform (not the real library): checks which thread runs the code.
package com.intellij.util.concurrency

import javax.swing.SwingUtilities

object ThreadingAssertions {
  @JvmStatic
  fun assertEventDispatchThread() {
    if (!SwingUtilities.isEventDispatchThread()) throw IllegalStateException("Access is allowed from the event dispatch thread only; current thread: ${Thread.currentThread()}")
  }
}
