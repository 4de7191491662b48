// Stand-in for the IDE platform (not the real library): keeps unsaved document texts and writes them to their files.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.application.ApplicationManager
import com.intellij.util.concurrency.ThreadingAssertions
import java.io.File
import java.util.concurrent.ConcurrentHashMap

class FileDocumentManager {
  val unsavedDocuments = ConcurrentHashMap<File, String>()

  fun saveAllDocuments() {
    ThreadingAssertions.assertEventDispatchThread()
    check(ApplicationManager.getApplication().isWriteAccessAllowed) { "Documents are saved in a write action only" }
    for ((file, text) in unsavedDocuments) {
      file.writeText(text)
      unsavedDocuments.remove(file, text)
    }
  }

  companion object {
    private val instance = FileDocumentManager()

    @JvmStatic
    fun getInstance(): FileDocumentManager = instance
  }
}
