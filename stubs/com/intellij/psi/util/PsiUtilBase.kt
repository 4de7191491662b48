// Stand-in for the IDE platform (not the real library): the file of an open editor.
package com.intellij.psi.util

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

object PsiUtilBase {
  /**
   * Unlike the platform, this gives a new file named by the editor's string.
   */
  @JvmStatic
  fun getPsiFileInEditor(editor: Editor, project: Project): PsiFile? = if (editor.isDisposed) null else PsiFile(project, editor.toString())
}
