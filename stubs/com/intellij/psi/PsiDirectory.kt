// Stand-in for the IDE platform (not the real library): a directory as a code element, equal by path.
package com.intellij.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class PsiDirectory(override val project: Project, override val virtualFile: VirtualFile) : PsiFileSystemItem {
  override val containingFile: PsiFile?
    get() = null

  override fun equals(other: Any?): Boolean = other is PsiDirectory && other.virtualFile.path == virtualFile.path

  override fun hashCode(): Int = virtualFile.path.hashCode()

  override fun toString(): String = virtualFile.name
}
