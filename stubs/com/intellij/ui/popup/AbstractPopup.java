// Stand-in for the IDE platform (not the real library): the host's own popup, shown and closed in this process.
package com.intellij.ui.popup;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.JBPopupListener;
import com.intellij.openapi.ui.popup.LightweightWindowEvent;
import com.intellij.openapi.ui.popup.PopupShowOptionsBuilder;
import com.intellij.ui.CaptionPanel;
import com.intellij.ui.awt.RelativePoint;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class AbstractPopup implements JBPopup {
  private final JComponent myContent;
  private final List<JBPopupListener> myListeners = new CopyOnWriteArrayList<>();
  private final CaptionPanel myCaption = new CaptionPanel();
  private Runnable myFinalRunnable;
  private Dimension mySize;
  private boolean myVisible;
  private boolean myOk;
  private boolean myDisposed;
  private boolean myCanceled;
  protected Project myProject;

  public AbstractPopup() { this(new JPanel()); }
  public AbstractPopup(JComponent content) { myContent = content; }

  public void addListener(JBPopupListener listener) { myListeners.add(listener); }
  public void removeListener(JBPopupListener listener) { myListeners.remove(listener); }
  public void setAdText(String s, int alignment) { }
  public CaptionPanel getTitle() { return myCaption; }
  public void setCaption(String title) { myCaption.setText(title); }
  public boolean isModalContext() { return false; }
  public void setFinalRunnable(Runnable runnable) { myFinalRunnable = runnable; }
  public void setRequestFocus(boolean requestFocus) { }
  public void setMinimumSize(Dimension size) { }
  public void setSpeedSearchAlwaysShown() { }
  public void setSpeedSearchEmptyText(String text) { }
  public boolean isVisible() { return myVisible; }
  public boolean isPersistent() { return false; }
  public void showInCenterOf(Component component) { showLocally(); }
  public void showUnderneathOf(Component component) { showUnderneathOf(component, true); }
  public void showUnderneathOf(Component component, boolean useAlignment) { showLocally(); }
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
  public Project getProject() { return myProject; }
  public boolean isFocused() { return false; }
  public void moveToFitScreen() { }
  public boolean isNativePopup() { return false; }
  public boolean canShow() { return !myVisible; }
  public void setOk(boolean ok) { myOk = ok; }
  public void beforeShow() { }
  protected Window getCurrentWindow(Project project) { return KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(); }

  private void showLocally() {
    for (JBPopupListener listener : myListeners) listener.beforeShown(new LightweightWindowEvent(this));
    myVisible = true;
  }

  public void cancel() { cancel(null); }

  public void cancel(InputEvent e) {
    if (myCanceled) return;
    myCanceled = true;
    myVisible = false;
    for (JBPopupListener listener : myListeners) listener.onClosed(new LightweightWindowEvent(this, myOk));
    if (myFinalRunnable != null) myFinalRunnable.run();
  }

  public void dispose() { myDisposed = true; }
  public boolean isDisposed() { return myDisposed; }
}
