// Stand-in for the IDE platform (not the real library): scaled insets, the UI scale and the status bar widget border names.
package com.intellij.util.ui

import java.awt.Insets

class JBInsets(top: Int, left: Int, bottom: Int, right: Int) : Insets(JBUI.scale(top), JBUI.scale(left), JBUI.scale(bottom), JBUI.scale(right))

object JBUI {
  @Volatile
  var scaleFactor: Float = 1f

  fun scale(value: Float): Float = value * scaleFactor

  fun scale(value: Int): Int = Math.round(value * scaleFactor)

  object CurrentTheme {
    object StatusBar {
      object Widget {
        fun borderName(): String = "StatusBar.Widget.border"

        fun iconBorderName(): String = "StatusBar.Widget.iconBorder"
      }
    }
  }
}
