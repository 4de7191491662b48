package com.jetbrains.rdserver.projectView

import com.intellij.ide.IdeView
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileSystemItem

// The IDE view of the client's selection: the selected directories and the directories of the selected files.
class BackendIdeView(private val items: () -> List<PsiFileSystemItem>?) : IdeView {
  /**
   * A selected file stands for its directory, and distinct keeps one entry when several files
   * share a directory. Items that are neither directories nor files are dropped. A null list gives
   * an empty array.
   */
  override fun getDirectories(): Array<PsiDirectory> =
    items().orEmpty().mapNotNull { it as? PsiDirectory ?: (it as? PsiFile)?.containingDirectory }.distinct().toTypedArray()

  /**
   * Returns null unless exactly one directory results. With two or more, nothing is chosen.
   */
  override fun getOrChooseDirectory(): PsiDirectory? = getDirectories().singleOrNull()
}
