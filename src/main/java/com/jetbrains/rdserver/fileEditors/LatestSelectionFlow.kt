package com.jetbrains.rdserver.fileEditors

import com.intellij.openapi.fileEditor.impl.EditorComposite
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.mapLatest

// Skips empty selections while the composite is not yet available, then maps each selection to its state.
internal suspend fun FlowCollector<SelectionState?>.emitLatestSelection(composite: EditorComposite?) {
  val flowOfSelection = if (composite == null) flowOf(null)
  else composite.selectedEditorWithProvider
    .dropWhile { it == null && !composite.isAvailable }
    .mapLatest { fileEditorWithProvider ->
      if (fileEditorWithProvider == null) {
        null
      }
      else {
        SelectionState(composite, fileEditorWithProvider)
      }
    }

  emitAll(flowOfSelection)
}
