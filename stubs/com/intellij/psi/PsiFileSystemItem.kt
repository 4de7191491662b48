// Stand-in for the IDE platform (not the real library): a file or directory as a code element; deleting it deletes it from disk.
package com.intellij.psi

import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files

interface PsiFileSystemItem : PsiElement {
  val virtualFile: VirtualFile

  override fun delete() {
    Files.walk(virtualFile.toNioPath()).use { paths -> paths.sorted(Comparator.reverseOrder()).forEach(Files::delete) }
  }
}
