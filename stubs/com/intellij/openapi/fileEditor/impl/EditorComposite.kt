// Stand-in for the IDE platform (not the real library): the editors open for one file, one of them selected.
package com.intellij.openapi.fileEditor.impl

import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class EditorComposite {
  private val selected = MutableStateFlow<FileEditorWithProvider?>(null)
  val selectedEditorWithProvider: StateFlow<FileEditorWithProvider?> = selected
  @Volatile
  var isAvailable: Boolean = false

  fun setSelectedEditor(editor: FileEditorWithProvider?) {
    selected.value = editor
  }
}
