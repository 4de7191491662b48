// Stand-in for the IDE platform (not the real library): one document per file, unsaved document texts written to their files.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.concurrency.ThreadingAssertions
import java.io.File
import java.util.concurrent.ConcurrentHashMap

class FileDocumentManager {
  val unsavedDocuments = ConcurrentHashMap<File, String>()
  private val documents = ConcurrentHashMap<VirtualFile, Document>()

  fun saveAllDocuments() {
    ThreadingAssertions.assertEventDispatchThread()
    check(ApplicationManager.getApplication().isWriteAccessAllowed) { "Documents are saved in a write action only" }
    for ((file, text) in unsavedDocuments) {
      file.writeText(text)
      unsavedDocuments.remove(file, text)
    }
  }

  /**
   * Never returns null here, whereas the platform's getDocument returns null for files it cannot
   * show as text, such as binary files.
   */
  fun getDocument(file: VirtualFile): Document = documents.computeIfAbsent(file) { DocumentImpl(it.text) }

  fun getFile(document: Document): VirtualFile? = documents.entries.firstOrNull { it.value === document }?.key

  companion object {
    private val instance = FileDocumentManager()

    @JvmStatic
    fun getInstance(): FileDocumentManager = instance
  }
}
