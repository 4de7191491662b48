// Stand-in for the IDE platform (not the real library): the host's own popup, shown and closed in this process.
package com.intellij.ui.popup;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.*;
import com.intellij.ui.CaptionPanel;
import com.intellij.ui.awt.RelativePoint;
import java.awt.*;
import java.awt.event.InputEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.*;

/**
 * Every show method here ignores its owner, point and options: it only calls each listener's
 * beforeShown and marks the popup visible, unlike the platform popup, which builds and places a
 * window. Cancel calls onClosed with the ok flag and runs the final runnable, once only, but does
 * not dispose the popup. getProject always gives null, and the size, focus and ad text settings do
 * nothing.
 */
public class AbstractPopup implements JBPopup {
  private final JComponent myContent;
  private final List<JBPopupListener> myListeners = new CopyOnWriteArrayList<>();
  private final CaptionPanel myCaption = new CaptionPanel();
  private Runnable myFinalRunnable;
  private Dimension mySize;
  private boolean myVisible;
  private boolean myOk;
  private boolean myCanceled;
  private boolean myDisposed;

  public AbstractPopup() { this(new JPanel()); }
  public AbstractPopup(JComponent content) { myContent = content; }

  public void addListener(JBPopupListener l) { myListeners.add(l); }
  public void removeListener(JBPopupListener l) { myListeners.remove(l); }
  public void setAdText(String s, int alignment) { }
  public CaptionPanel getTitle() { return myCaption; }
  public void setCaption(String title) { myCaption.setText(title); }
  public boolean isModalContext() { return false; }
  public void setFinalRunnable(Runnable r) { myFinalRunnable = r; }
  public void setRequestFocus(boolean b) { }
  public void setMinimumSize(Dimension size) { }
  public void setSpeedSearchAlwaysShown() { }
  public void setSpeedSearchEmptyText(String text) { }
  public boolean isVisible() { return myVisible; }
  public boolean isPersistent() { return false; }
  public void showInCenterOf(Component c) { showLocally(); }
  public void showUnderneathOf(Component c) { showUnderneathOf(c, true); }
  public void showUnderneathOf(Component c, boolean useAlignment) { showLocally(); }
  public void show(RelativePoint point) { showLocally(); }
  public void showInBestPositionFor(DataContext dataContext) { showLocally(); }
  public void showInBestPositionFor(Editor editor) { showLocally(); }
  public void showInScreenCoordinates(Component owner, Point point) { showLocally(); }
  public void showInFocusCenter() { showLocally(); }
  public void showImpl(PopupShowOptionsBuilder options) { showLocally(); }
  public void showCenteredInCurrentWindow(Project project) { showLocally(); }
  public void setSize(Dimension size) { mySize = size; }
  public Dimension getSize() { return mySize; }
  public void pack(boolean width, boolean height) { }
  public Point getBestPositionFor(DataContext dataContext) { return new Point(); }
  public JComponent getContent() { return myContent; }
  public JComponent getComponent() { return getContent(); }
  public Project getProject() { return null; }
  public boolean isFocused() { return false; }
  public void moveToFitScreen() { }
  public boolean isNativePopup() { return false; }
  public boolean canShow() { return !myVisible; }
  public void setOk(boolean ok) { myOk = ok; }
  public void beforeShow() { }
  protected Window getCurrentWindow(Project project) { return KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(); }

  private void showLocally() {
    for (JBPopupListener l : myListeners) l.beforeShown(new LightweightWindowEvent(this));
    myVisible = true;
  }

  public void cancel() { cancel(null); }

  public void cancel(InputEvent e) {
    if (myCanceled) return;
    myCanceled = true;
    myVisible = false;
    for (JBPopupListener l : myListeners) l.onClosed(new LightweightWindowEvent(this, myOk));
    if (myFinalRunnable != null) myFinalRunnable.run();
  }

  public void dispose() { myDisposed = true; }
  public boolean isDisposed() { return myDisposed; }
}
