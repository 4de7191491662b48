// Stand-in for the IDE platform (not the real library): the panel a browser is shown in.
package com.intellij.ui.jcef

import javax.swing.JPanel

class JBCefBrowser {
  class MyPanel : JPanel()
}
