// Stand-in for the IDE platform (not the real library): an element of a project's code.
package com.intellij.psi

import com.intellij.openapi.project.Project

interface PsiElement {
  val project: Project
  val containingFile: PsiFile?
  fun delete()
}
