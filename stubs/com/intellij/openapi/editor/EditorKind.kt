// Stand-in for the IDE platform (not the real library): what an editor is used for.
package com.intellij.openapi.editor

enum class EditorKind {
  MAIN_EDITOR,
  DIFF,
}
