// Stand-in for the IDE platform (not the real library): collects a chooser popup's settings for a list, table or tree.
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.ui.GenericListComponentUpdater;
import com.intellij.openapi.util.Computable;
import com.intellij.ui.ActiveComponent;
import com.intellij.ui.JBSplitter;
import com.intellij.util.Consumer;
import com.intellij.util.Function;
import com.intellij.util.Processor;
import java.awt.*;
import java.awt.event.ActionListener;
import java.util.Set;
import javax.swing.*;
import org.jspecify.annotations.NonNull;

public class PopupChooserBuilder<T> implements IPopupChooserBuilder<T> {
  private final JComponent myChooser;
  private Function<? super T, String> myNamer;
  private int myRows = 15;
  private boolean myAutoselect = true;
  private boolean myAutoPack = true;

  public PopupChooserBuilder(JTable table) { myChooser = table; }
  public PopupChooserBuilder(JList<T> list) { myChooser = list; }
  public PopupChooserBuilder(JTree tree) { myChooser = tree; }

  /**
   * The title is dropped here, so the popup that createPopup returns has none, unlike the platform
   * builder, which shows it as the popup's caption.
   */
  public PopupChooserBuilder<T> setTitle(String title) { return this; }
  /**
   * The callback is thrown away, so choosing an item runs nothing here, whereas the platform
   * builder calls it with the chosen item.
   */
  public IPopupChooserBuilder<@NonNull T> setItemChosenCallback(Consumer<? super @NonNull T> c) { return this; }
  public IPopupChooserBuilder<@NonNull T> setItemsChosenCallback(Consumer<? super Set<@NonNull T>> c) { return this; }
  public PopupChooserBuilder<@NonNull T> setItemChosenCallback(Runnable r) { return this; }
  public PopupChooserBuilder<@NonNull T> setSouthComponent(JComponent c) { return this; }
  public PopupChooserBuilder<@NonNull T> setCouldPin(Processor<? super JBPopup> c) { return this; }
  public PopupChooserBuilder<@NonNull T> setRequestFocus(boolean b) { return this; }
  public PopupChooserBuilder<@NonNull T> setResizable(boolean b) { return this; }
  public PopupChooserBuilder<@NonNull T> setMovable(boolean b) { return this; }
  public PopupChooserBuilder<@NonNull T> setDimensionServiceKey(String key) { return this; }
  public PopupChooserBuilder<@NonNull T> setUseDimensionServiceForXYLocation(boolean b) { return this; }
  public PopupChooserBuilder<@NonNull T> setCommandButton(ActiveComponent c) { return this; }
  public PopupChooserBuilder<@NonNull T> setModalContext(boolean b) { return this; }
  public PopupChooserBuilder<@NonNull T> setMinSize(Dimension d) { return this; }
  public PopupChooserBuilder<@NonNull T> registerKeyboardAction(KeyStroke k, ActionListener l) { return this; }
  public PopupChooserBuilder<@NonNull T> setCancelKeyEnabled(boolean b) { return this; }
  /**
   * Ignored here, so nothing can stop the popup from closing, whereas the platform builder asks
   * this callback before it cancels.
   */
  public PopupChooserBuilder<@NonNull T> setCancelCallback(Computable<Boolean> c) { return this; }
  public PopupChooserBuilder<@NonNull T> setCancelOnClickOutside(boolean b) { return this; }
  public PopupChooserBuilder<@NonNull T> setSettingButton(Component c) { return this; }
  public PopupChooserBuilder<@NonNull T> addListener(JBPopupListener l) { return this; }
  public PopupChooserBuilder<@NonNull T> setFilteringEnabled(Function<Object, String> namer) { myNamer = namer; return this; }
  public PopupChooserBuilder<@NonNull T> setNamerForFiltering(Function<? super @NonNull T, String> namer) { myNamer = namer; return this; }
  public PopupChooserBuilder<@NonNull T> setFilterAlwaysVisible(boolean b) { return this; }
  public PopupChooserBuilder<@NonNull T> setAutoSelectIfEmpty(boolean b) { return this; }
  public IPopupChooserBuilder<@NonNull T> setSelectionMode(int mode) { return this; }
  public IPopupChooserBuilder<@NonNull T> setSelectedValue(T value, boolean scroll) { if (myChooser instanceof JList) ((JList<?>) myChooser).setSelectedValue(value, scroll); return this; }
  public IPopupChooserBuilder<@NonNull T> setItemSelectedCallback(Consumer<? super @NonNull T> c) { return this; }
  public IPopupChooserBuilder<@NonNull T> setFont(Font f) { return this; }
  public IPopupChooserBuilder<@NonNull T> setRenderer(ListCellRenderer<? super @NonNull T> r) { return this; }
  /**
   * Builds a bare component popup around the chooser; the ad text, listeners, key actions and size
   * options given to this builder never reach it, whereas the platform builder applies them to the
   * popup it creates.
   */
  public JBPopup createPopup() { return JBPopupFactory.getInstance().createComponentPopup(getChooserComponent()); }
  public GenericListComponentUpdater<@NonNull T> getBackgroundUpdater() { return null; }
  public IPopupChooserBuilder<@NonNull T> withHintUpdateSupply() { return this; }
  public PopupChooserBuilder<@NonNull T> addAdditionalChooseKeystroke(KeyStroke k) { return this; }
  public PopupChooserBuilder<@NonNull T> setContentSplitter(JBSplitter s) { return this; }
  public PopupChooserBuilder<@NonNull T> setAdText(String ad) { return setAdText(ad, 0); }
  public IPopupChooserBuilder<@NonNull T> setAccessibleName(String name) { return this; }
  public int getVisibleRowCount() { return myRows; }
  public IPopupChooserBuilder<@NonNull T> setVisibleRowCount(int rows) { myRows = rows; return this; }
  public PopupChooserBuilder<@NonNull T> setCloseOnEnter(boolean b) { return this; }
  public PopupChooserBuilder<@NonNull T> setFocusOwners(Component[] c) { return this; }
  public PopupChooserBuilder<@NonNull T> setAdText(String ad, int alignment) { return this; }
  public Function<? super @NonNull T, String> getItemsNamer() { return myNamer; }
  public JComponent getChooserComponent() { return myChooser; }
  public PopupChooserBuilder<@NonNull T> setEastComponent(JComponent c) { return this; }
  public PopupChooserBuilder<@NonNull T> setAlpha(float alpha) { return this; }
  public PopupChooserBuilder<@NonNull T> setMayBeParent(boolean b) { return this; }
  public JComponent getPreferableFocusComponent() { return myChooser; }
  public void addCenterComponentToContentPane(JPanel pane, JComponent c) { pane.add(c); }
  public PopupChooserBuilder<@NonNull T> setAutoselectOnMouseMove(boolean b) { myAutoselect = b; return this; }
  public boolean isAutoselectOnMouseMove() { return myAutoselect; }
  public PopupChooserBuilder<@NonNull T> setCancelOnWindowDeactivation(boolean b) { return this; }
  public IPopupChooserBuilder<@NonNull T> setCancelOnOtherWindowOpen(boolean b) { return this; }
  public IPopupChooserBuilder<@NonNull T> setAutoPackHeightOnFiltering(boolean b) { myAutoPack = b; return this; }
  public boolean isAutoPackHeightOnFiltering() { return myAutoPack; }
}
