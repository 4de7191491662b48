/*
 * An undo manager that holds flags for frontend requests and undo or redo in progress, and maps a
 * document reference to the id its client knows the file by.
 */
package com.jetbrains.rdserver.undo

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.command.undo.DocumentReference
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rdserver.vfs.bind

class BackendUndoManager(project: Project) : UndoManager(project) {
  var isFrontendRequestProcessing: Boolean = false
  var isUndoInProgress: Boolean = false
  var isRedoInProgress: Boolean = false

  fun getFileId(session: ClientAppSession, documentReference: DocumentReference): RdFileId? {
    // Uses the reference's file, or else the file behind its document; with neither, there is no
    // id.
    val file = documentReference.file ?: documentReference.document?.let { FileDocumentManager.getInstance().getFile(it) } ?: return null
    return bind(file, session)
  }
}
