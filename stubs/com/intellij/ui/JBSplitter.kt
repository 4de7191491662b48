// Stand-in for the IDE platform (not the real library): a panel split in two.
package com.intellij.ui

open class JBSplitter : javax.swing.JPanel()
