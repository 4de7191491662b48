// Stand-in for the IDE platform (not the real library): texts shared by dialogs.
package com.intellij

object CommonBundle {
  @JvmStatic
  fun getCancelButtonText(): String = "Cancel"
}
