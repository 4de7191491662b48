// Stand-in for the IDE platform (not the real library): the panel around a tool window's component.
package com.intellij.openapi.wm.impl

import javax.swing.JPanel

abstract class InternalDecorator : JPanel(java.awt.BorderLayout())
