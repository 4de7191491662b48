// Stand-in for the IDE platform (not the real library): the "new item" popup panel, a text field over a list, and what applies it.
package com.intellij.ide.ui.newItemPopup

import java.awt.event.InputEvent
import com.intellij.util.Consumer
import javax.swing.JPanel

open class NewItemSimplePopupPanel : JPanel() {
  var applyAction: Consumer<InputEvent?> = Consumer { }
}
