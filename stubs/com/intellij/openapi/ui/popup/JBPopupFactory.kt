// Stand-in for the IDE platform (not the real library): makes popups and balloons; its implementation is the application service of plugin.xml.
package com.intellij.openapi.ui.popup

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.components.service
import com.intellij.ui.awt.RelativePoint
import java.awt.Point
import javax.swing.JComponent
import javax.swing.JList

abstract class JBPopupFactory {
  abstract fun createComponentPopup(content: JComponent): JBPopup

  abstract fun <T> createPopupChooserBuilder(list: JList<T>): IPopupChooserBuilder<T>

  abstract fun createBalloonBuilder(content: JComponent): BalloonBuilder

  /**
   * No context component throws here; the platform guesses elsewhere.
   */
  fun guessBestPopupLocation(dataContext: DataContext): RelativePoint =
    RelativePoint(dataContext.getData(PlatformCoreDataKeys.CONTEXT_COMPONENT)!!, Point(0, 0))

  companion object {
    @JvmStatic
    fun getInstance(): JBPopupFactory = service()
  }
}
