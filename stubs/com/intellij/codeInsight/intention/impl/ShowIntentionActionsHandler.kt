// Stand-in for the IDE platform (not the real library): runs the chosen Alt+Enter action on the editor's file.
package com.intellij.codeInsight.intention.impl

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiFile

object ShowIntentionActionsHandler {
  @JvmStatic
  fun chooseActionAndInvoke(file: PsiFile, editor: Editor?, action: IntentionAction, text: String): Boolean {
    // Unlike the platform, text is ignored and no command is opened.
    if (editor?.isDisposed == true) return false
    action.invoke(file.project, editor, file)
    return true
  }
}
