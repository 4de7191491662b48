// Stand-in for the IDE platform (not the real library): the editor hints on screen, hidden on request.
package com.intellij.codeInsight.hint

import java.util.concurrent.CopyOnWriteArrayList

class HintManager {
  val shownHints = CopyOnWriteArrayList<String>()

  fun hideAllHints() {
    shownHints.clear()
  }

  companion object {
    private val instance = HintManager()

    @JvmStatic
    fun getInstance(): HintManager = instance
  }
}
