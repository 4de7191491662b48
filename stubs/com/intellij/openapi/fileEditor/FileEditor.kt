// Stand-in for the IDE platform (not the real library): an editor of a file, and one that shows text.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Editor

interface FileEditor

interface TextEditor : FileEditor {
  val editor: Editor
}
