// Stand-in for the IDE platform (not the real library): an action the user can undo, and the documents it touches.
package com.intellij.openapi.command.undo

import com.intellij.openapi.editor.Document
import com.intellij.openapi.vfs.VirtualFile

interface UndoableAction {
  val affectedDocuments: Array<DocumentReference>?
  val isGlobal: Boolean
}

class DocumentReference(val document: Document?, val file: VirtualFile?)
