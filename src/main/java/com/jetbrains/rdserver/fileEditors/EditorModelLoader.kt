/*
 * Holds the inputs for one editor and, when loaded, passes them to the host, which builds that
 * editor's model asynchronously.
 */
package com.jetbrains.rdserver.fileEditors

import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.jetbrains.rd.ide.model.FileEditorIdAndModel
import com.jetbrains.rd.ide.model.RdFileEditorCompositeId

internal class EditorModelLoader(
  private val host: BackendFileEditorHost,
  private val compositeId: RdFileEditorCompositeId,
  private val editorWithProvider: FileEditorWithProvider,
) {
  /**
   * Nothing is cached here, so each call asks the host to build the model again.
   */
  suspend fun load(): FileEditorIdAndModel {
    return host.createEditorModelAsync(compositeId, editorWithProvider)
  }
}
