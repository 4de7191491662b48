// Stand-in for the IDE platform (not the real library): an Alt+Enter action, its wrappers and the flags it may carry.
package com.intellij.codeInsight.intention

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

interface IntentionAction {
  val text: String

  fun invoke(project: Project, editor: Editor?, file: PsiFile)

  /**
   * The default here always gives EMPTY; the platform's default tries a diff preview by running
   * the action on a copy of the file.
   */
  fun generatePreview(project: Project, editor: Editor, file: PsiFile): IntentionPreviewInfo = IntentionPreviewInfo.EMPTY
}

interface IntentionActionDelegate {
  val delegate: IntentionAction

  companion object {
    @JvmStatic
    fun unwrap(action: IntentionAction): IntentionAction = if (action is IntentionActionDelegate) unwrap(action.delegate) else action
  }
}

interface PriorityAction {
  val priority: Priority

  enum class Priority {
    TOP,
    HIGH,
    NORMAL,
    LOW,
    BOTTOM
  }
}

interface CustomizableIntentionAction : IntentionAction {
  val isShowIcon: Boolean
  val isSelectable: Boolean
  val isShowSubmenu: Boolean
  val tooltipText: String?
}

interface IntentionActionWithOptions : IntentionAction {
  val options: List<IntentionAction>
}
