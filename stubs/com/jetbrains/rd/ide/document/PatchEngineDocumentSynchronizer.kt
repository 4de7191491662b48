// Stand-in for the split-mode platform helpers (not the real library): keeps a client's copy of a document in step through the patch engine.
package com.jetbrains.rd.ide.document

import com.intellij.openapi.editor.Document
import com.jetbrains.rd.ide.model.RdDocumentTextItem
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.ide.requests.PatchEngine

class PatchEngineDocumentSynchronizer(val documentId: RdFileId, val document: Document, private val engine: PatchEngine) {
  fun sendInitialTextChange() {
    engine.currentChangeScope.pushChange(RdDocumentTextItem(documentId, document.text))
  }
}
