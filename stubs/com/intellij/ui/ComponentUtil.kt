// Stand-in for the IDE platform (not the real library): the window a component is in.
package com.intellij.ui

import java.awt.Component
import java.awt.Window
import javax.swing.SwingUtilities

object ComponentUtil {
  @JvmStatic
  fun getWindow(component: Component?): Window? = component as? Window ?: component?.let { SwingUtilities.getWindowAncestor(it) }
}
