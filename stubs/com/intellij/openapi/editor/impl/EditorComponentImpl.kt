// Stand-in for the IDE platform (not the real library): the Swing component of an editor.
package com.intellij.openapi.editor.impl

import javax.swing.JComponent

open class EditorComponentImpl(val editor: EditorImpl) : JComponent()
