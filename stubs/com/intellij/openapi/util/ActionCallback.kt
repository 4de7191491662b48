// Stand-in for the IDE platform (not the real library): the outcome of an asynchronous action.
package com.intellij.openapi.util

class ActionCallback(val isDone: Boolean) {
  companion object {
    @JvmField
    val DONE = ActionCallback(true)
  }
}
