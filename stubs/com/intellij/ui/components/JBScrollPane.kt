// Stand-in for the IDE platform (not the real library): the IDE's scroll pane.
package com.intellij.ui.components

open class JBScrollPane : javax.swing.JScrollPane()
