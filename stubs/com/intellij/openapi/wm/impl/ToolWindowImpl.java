// Stand-in for the IDE platform (not the real library): a tool window the host registered, with its id and stripe-button state; nothing else is supported.
package com.intellij.openapi.wm.impl;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.*;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ActionCallback;
import com.intellij.openapi.wm.*;
import com.intellij.ui.content.*;
import com.intellij.util.ui.StatusText;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.util.List;
import java.util.function.Supplier;
import javax.swing.*;

public final class ToolWindowImpl implements ToolWindow {
  private final String id;
  private boolean showStripeButton = true;

  public ToolWindowImpl(String id) { this.id = id; }

  public String getId() { return id; }
  public boolean isShowStripeButton() { return showStripeButton; }
  public void setShowStripeButton(boolean value) { showStripeButton = value; }
  public Disposable getDisposable() { throw new UnsupportedOperationException(); }
  public Project getProject() { throw new UnsupportedOperationException(); }
  public boolean isDisposed() { throw new UnsupportedOperationException(); }
  public JComponent getComponent() { throw new UnsupportedOperationException(); }
  public ContentManager getContentManager() { throw new UnsupportedOperationException(); }
  public ContentManager getContentManagerIfCreated() { throw new UnsupportedOperationException(); }
  public StatusText getEmptyText() { throw new UnsupportedOperationException(); }
  public ToolWindowAnchor getAnchor() { throw new UnsupportedOperationException(); }
  public void setAnchor(ToolWindowAnchor anchor, Runnable runnable) { throw new UnsupportedOperationException(); }
  public boolean canCloseContents() { throw new UnsupportedOperationException(); }
  public boolean isSplitMode() { throw new UnsupportedOperationException(); }
  public void setSplitMode(boolean split, Runnable runnable) { throw new UnsupportedOperationException(); }
  public ActionCallback getReady(Object requestor) { throw new UnsupportedOperationException(); }
  public boolean isVisible() { throw new UnsupportedOperationException(); }
  public boolean isActive() { throw new UnsupportedOperationException(); }
  public void activate(Runnable runnable, boolean autoFocusContents, boolean forced) { throw new UnsupportedOperationException(); }
  public void show(Runnable runnable) { throw new UnsupportedOperationException(); }
  public void hide(Runnable runnable) { throw new UnsupportedOperationException(); }
  public void remove() { throw new UnsupportedOperationException(); }
  public boolean isAutoHide() { throw new UnsupportedOperationException(); }
  public void setAutoHide(boolean value) { throw new UnsupportedOperationException(); }
  public ToolWindowType getType() { throw new UnsupportedOperationException(); }
  public void setType(ToolWindowType type, Runnable runnable) { throw new UnsupportedOperationException(); }
  public Icon getIcon() { throw new UnsupportedOperationException(); }
  public void setIcon(Icon icon) { throw new UnsupportedOperationException(); }
  public String getTitle() { throw new UnsupportedOperationException(); }
  public void setTitle(String title) { throw new UnsupportedOperationException(); }
  public String getStripeTitle() { throw new UnsupportedOperationException(); }
  public Supplier<String> getStripeTitleProvider() { throw new UnsupportedOperationException(); }
  public void setStripeTitle(String title) { throw new UnsupportedOperationException(); }
  public void setStripeTitleProvider(Supplier<String> title) { throw new UnsupportedOperationException(); }
  public boolean isAvailable() { throw new UnsupportedOperationException(); }
  public void setAvailable(boolean value) { throw new UnsupportedOperationException(); }
  public void setAvailable(boolean value, Runnable runnable) { throw new UnsupportedOperationException(); }
  public void setContentUiType(ToolWindowContentUiType type, Runnable runnable) { throw new UnsupportedOperationException(); }
  public void setDefaultContentUiType(ToolWindowContentUiType type) { throw new UnsupportedOperationException(); }
  public ToolWindowContentUiType getContentUiType() { throw new UnsupportedOperationException(); }
  public void installWatcher(ContentManager contentManager) { throw new UnsupportedOperationException(); }
  public void addContentManagerListener(ContentManagerListener listener) { throw new UnsupportedOperationException(); }
  public void setDefaultState(ToolWindowAnchor anchor, ToolWindowType type, Rectangle floatingBounds) { throw new UnsupportedOperationException(); }
  public void setToHideOnEmptyContent(boolean hideOnEmpty) { throw new UnsupportedOperationException(); }
  public void showContentPopup(InputEvent inputEvent) { throw new UnsupportedOperationException(); }
  public void setTitleActions(List<? extends AnAction> actions) { throw new UnsupportedOperationException(); }
  public void setAdditionalGearActions(ActionGroup actions) { throw new UnsupportedOperationException(); }
  public void setTabActions(AnAction... actions) { throw new UnsupportedOperationException(); }
  public void setTabDoubleClickActions(List<AnAction> actions) { throw new UnsupportedOperationException(); }
}
