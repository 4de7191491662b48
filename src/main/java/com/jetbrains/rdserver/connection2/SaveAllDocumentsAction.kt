/*
 * Suspends while all unsaved documents are saved inside a write action on the UI thread.
 */
package com.jetbrains.rdserver.connection2

import com.intellij.openapi.application.edtWriteAction
import com.intellij.openapi.fileEditor.FileDocumentManager

internal class SaveAllDocumentsAction {
    suspend fun saveAllDocuments() {
       edtWriteAction {
           FileDocumentManager.getInstance().saveAllDocuments()
       }
    }
}
