package com.jetbrains.rdserver.fileEditors

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.fileEditor.impl.EditorComposite
import com.jetbrains.rd.ide.model.FileEditorIdAndModel
import com.jetbrains.rd.ide.model.RdFileEditorCompositeId
import com.jetbrains.rd.ide.model.RdFileEditorId
import com.jetbrains.rd.ide.model.RdFileEditorModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

// A client project-session service: the file editors the client knows, by the id it knows them by.
class BackendFileEditorHost {
  val editors: MutableMap<RdFileEditorId, FileEditor> = ConcurrentHashMap()
  private val nextId = AtomicInteger()

  /**
   * Null for an id that was never handed out or is no longer in the map.
   */
  fun getEditor(id: RdFileEditorId): FileEditor? = editors[id]

  // The client's model of a composite's editor; an editor the client already knows keeps its id.
  suspend fun createEditorModelAsync(compositeId: RdFileEditorCompositeId, editorWithProvider: FileEditorWithProvider): FileEditorIdAndModel {
    val editor = editorWithProvider.fileEditor
    // Matched by identity, not equals, so an editor already in the map keeps its id.
    val id = editors.entries.firstOrNull { it.value === editor }?.key 
             ?: generateSequence { RdFileEditorId(nextId.incrementAndGet()) }.first { editors.putIfAbsent(it, editor) == null }
    return FileEditorIdAndModel(id, RdFileEditorModel(compositeId, editorWithProvider.provider.editorTypeId))
  }

  /**
   * A cold flow: each collector runs its own emitLatestSelection, and a null composite is passed
   * on as is.
   */
  fun selectionStates(composite: EditorComposite?): Flow<SelectionState?> = flow { emitLatestSelection(composite) }

  // Follows the composite's selection for as long as the scope lives: the model of its selected editor, null when none.
  fun followSelection(scope: CoroutineScope, compositeId: RdFileEditorCompositeId, composite: EditorComposite?): StateFlow<FileEditorIdAndModel?> =
    selectionStates(composite)
      .map { state -> state?.let { EditorModelLoader(this, compositeId, it.editorWithProvider).load() } }
      .stateIn(scope, SharingStarted.Eagerly, null)

  companion object {
    // One instance per client project session, taken from that session's services.
    fun getInstance(session: ClientProjectSession): BackendFileEditorHost = session.service()
  }
}
