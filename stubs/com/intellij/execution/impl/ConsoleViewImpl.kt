// Stand-in for the IDE platform (not the real library): a console shown in an editor.
package com.intellij.execution.impl

import com.intellij.openapi.editor.Editor
import javax.swing.JPanel

open class ConsoleViewImpl(val editor: Editor) : JPanel()
