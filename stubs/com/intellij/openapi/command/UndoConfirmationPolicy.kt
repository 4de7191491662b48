// Stand-in for the IDE platform (not the real library): whether undoing a command asks the user first.
package com.intellij.openapi.command

enum class UndoConfirmationPolicy {
  /**
   * Only DEFAULT here; the platform also has both confirmation choices.
   */
  DEFAULT
}
