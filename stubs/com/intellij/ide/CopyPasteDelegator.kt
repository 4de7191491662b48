// Stand-in for the IDE platform (not the real library): copy, cut and paste of a component's selected elements.
package com.intellij.ide

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import javax.swing.JComponent

interface CopyProvider

interface CutProvider

interface PasteProvider

abstract class CopyPasteDelegator(val project: Project, val component: JComponent) {
  abstract fun getSelectedElements(dataContext: DataContext): Array<out PsiElement>

  /**
   * These providers do nothing, unlike the platform's.
   */
  val copyProvider: CopyProvider = object : CopyProvider {}
  val cutProvider: CutProvider = object : CutProvider {}
  val pasteProvider: PasteProvider = object : PasteProvider {}
}
