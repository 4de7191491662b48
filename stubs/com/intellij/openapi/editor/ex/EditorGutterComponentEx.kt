// Stand-in for the IDE platform (not the real library): the gutter of an editor.
package com.intellij.openapi.editor.ex

import com.intellij.openapi.editor.Editor
import javax.swing.JComponent

open class EditorGutterComponentEx(val editor: Editor) : JComponent()
