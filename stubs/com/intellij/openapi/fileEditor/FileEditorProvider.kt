// Stand-in for the IDE platform (not the real library): what makes editors of one type for files.
package com.intellij.openapi.fileEditor

interface FileEditorProvider {
  val editorTypeId: String
}
