// Stand-in for the IDE platform (not the real library): the code element of an existing file or directory.
package com.intellij.psi.util

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileSystemItem
import java.nio.file.Files

object PsiUtilCore {
  @JvmStatic
  fun findFileSystemItem(project: Project, file: VirtualFile): PsiFileSystemItem? = when {
    Files.isDirectory(file.toNioPath()) -> PsiDirectory(project, file)
    Files.exists(file.toNioPath()) -> PsiFile(project, file)
    else -> null
  }
}
