/*
 * A value pairing an editor composite with an editor and its provider; equality compares both.
 */
package com.jetbrains.rdserver.fileEditors

import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.fileEditor.impl.EditorComposite

data class SelectionState(val composite: EditorComposite, val editorWithProvider: FileEditorWithProvider)
