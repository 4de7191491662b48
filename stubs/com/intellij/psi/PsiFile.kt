// Stand-in for the IDE platform (not the real library): the file an editor shows, as the language code sees it, in its directory.
package com.intellij.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class PsiFile(override val project: Project, val name: String, override val virtualFile: VirtualFile = VirtualFile(name, "")) : PsiFileSystemItem {
  constructor(project: Project, virtualFile: VirtualFile) : this(project, virtualFile.name, virtualFile)

  override val containingFile: PsiFile
    get() = this
  val containingDirectory: PsiDirectory?
    get() = virtualFile.toNioPath().parent?.let { PsiDirectory(project, VirtualFile(it)) }

  override fun toString(): String = name
}
