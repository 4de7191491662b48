// Stand-in for the IDE platform (not the real library): the chooser builder's interface.
package com.intellij.openapi.ui.popup;

public interface IPopupChooserBuilder<T> {
  JBPopup createPopup();
}
