// Stand-in for the IDE platform (not the real library): collects a chooser popup's settings for a list, table or tree.
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.ui.GenericListComponentUpdater;
import com.intellij.openapi.util.Computable;
import com.intellij.ui.ActiveComponent;
import com.intellij.ui.JBSplitter;
import com.intellij.util.Consumer;
import com.intellij.util.Function;
import com.intellij.util.Processor;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.util.Set;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import org.jspecify.annotations.NonNull;

public class PopupChooserBuilder<T> implements IPopupChooserBuilder<T> {
  private final JComponent myChooserComponent;
  private String myTitle;
  private String myAd;
  private Function<? super T, String> myNamer;
  private int myVisibleRowCount = 15;
  private boolean myAutoselectOnMouseMove = true;
  private boolean myAutoPackHeight = true;

  public PopupChooserBuilder(JTable table) { myChooserComponent = table; }
  public PopupChooserBuilder(JList<T> list) { myChooserComponent = list; }
  public PopupChooserBuilder(JTree tree) { myChooserComponent = tree; }

  public PopupChooserBuilder<T> setTitle(String title) { myTitle = title; return this; }
  public IPopupChooserBuilder<@NonNull T> setItemChosenCallback(Consumer<? super @NonNull T> callback) { return this; }
  public IPopupChooserBuilder<@NonNull T> setItemsChosenCallback(Consumer<? super Set<@NonNull T>> callback) { return this; }
  public PopupChooserBuilder<@NonNull T> setItemChosenCallback(Runnable runnable) { return this; }
  public PopupChooserBuilder<@NonNull T> setSouthComponent(JComponent cmp) { return this; }
  public PopupChooserBuilder<@NonNull T> setCouldPin(Processor<? super JBPopup> callback) { return this; }
  public PopupChooserBuilder<@NonNull T> setRequestFocus(boolean requestFocus) { return this; }
  public PopupChooserBuilder<@NonNull T> setResizable(boolean forceResizable) { return this; }
  public PopupChooserBuilder<@NonNull T> setMovable(boolean forceMovable) { return this; }
  public PopupChooserBuilder<@NonNull T> setDimensionServiceKey(String key) { return this; }
  public PopupChooserBuilder<@NonNull T> setUseDimensionServiceForXYLocation(boolean use) { return this; }
  public PopupChooserBuilder<@NonNull T> setCommandButton(ActiveComponent commandButton) { return this; }
  public PopupChooserBuilder<@NonNull T> setModalContext(boolean modalContext) { return this; }
  public PopupChooserBuilder<@NonNull T> setMinSize(Dimension dimension) { return this; }
  public PopupChooserBuilder<@NonNull T> registerKeyboardAction(KeyStroke keyStroke, ActionListener actionListener) { return this; }
  public PopupChooserBuilder<@NonNull T> setCancelKeyEnabled(boolean enabled) { return this; }
  public PopupChooserBuilder<@NonNull T> setCancelCallback(Computable<Boolean> callback) { return this; }
  public PopupChooserBuilder<@NonNull T> setCancelOnClickOutside(boolean cancelOnClickOutside) { return this; }
  public PopupChooserBuilder<@NonNull T> setSettingButton(Component button) { return this; }
  public PopupChooserBuilder<@NonNull T> addListener(JBPopupListener listener) { return this; }
  public PopupChooserBuilder<@NonNull T> setFilteringEnabled(Function<Object, String> namer) { myNamer = namer; return this; }
  public PopupChooserBuilder<@NonNull T> setNamerForFiltering(Function<? super @NonNull T, String> namer) { myNamer = namer; return this; }
  public PopupChooserBuilder<@NonNull T> setFilterAlwaysVisible(boolean state) { return this; }
  public PopupChooserBuilder<@NonNull T> setAutoSelectIfEmpty(boolean autoSelect) { return this; }
  public IPopupChooserBuilder<@NonNull T> setSelectionMode(int selection) { return this; }
  public IPopupChooserBuilder<@NonNull T> setSelectedValue(T preselection, boolean shouldScroll) { return this; }
  public IPopupChooserBuilder<@NonNull T> setItemSelectedCallback(Consumer<? super @NonNull T> c) { return this; }
  public IPopupChooserBuilder<@NonNull T> setFont(Font f) { return this; }
  public IPopupChooserBuilder<@NonNull T> setRenderer(ListCellRenderer<? super @NonNull T> renderer) { return this; }
  public JBPopup createPopup() { return JBPopupFactory.getInstance().createComponentPopup(getChooserComponent()); }
  public GenericListComponentUpdater<@NonNull T> getBackgroundUpdater() { return null; }
  public IPopupChooserBuilder<@NonNull T> withHintUpdateSupply() { return this; }
  public PopupChooserBuilder<@NonNull T> addAdditionalChooseKeystroke(KeyStroke keyStroke) { return this; }
  public PopupChooserBuilder<@NonNull T> setContentSplitter(JBSplitter splitter) { return this; }
  public PopupChooserBuilder<@NonNull T> setAdText(String ad) { return setAdText(ad, 0); }
  public IPopupChooserBuilder<@NonNull T> setAccessibleName(String title) { return this; }
  public int getVisibleRowCount() { return myVisibleRowCount; }
  public IPopupChooserBuilder<@NonNull T> setVisibleRowCount(int visibleRowCount) { myVisibleRowCount = visibleRowCount; return this; }
  public PopupChooserBuilder<@NonNull T> setCloseOnEnter(boolean closeOnEnter) { return this; }
  public PopupChooserBuilder<@NonNull T> setFocusOwners(Component[] focusOwners) { return this; }
  public PopupChooserBuilder<@NonNull T> setAdText(String ad, int alignment) { myAd = ad; return this; }
  public Function<? super @NonNull T, String> getItemsNamer() { return myNamer; }
  public JComponent getChooserComponent() { return myChooserComponent; }
  public PopupChooserBuilder<@NonNull T> setEastComponent(JComponent cmp) { return this; }
  public PopupChooserBuilder<@NonNull T> setAlpha(float alpha) { return this; }
  public PopupChooserBuilder<@NonNull T> setMayBeParent(boolean mayBeParent) { return this; }
  public JComponent getPreferableFocusComponent() { return myChooserComponent; }
  public void addCenterComponentToContentPane(JPanel contentPane, JComponent component) { contentPane.add(component); }
  public PopupChooserBuilder<@NonNull T> setAutoselectOnMouseMove(boolean doAutoSelect) { myAutoselectOnMouseMove = doAutoSelect; return this; }
  public boolean isAutoselectOnMouseMove() { return myAutoselectOnMouseMove; }
  public PopupChooserBuilder<@NonNull T> setCancelOnWindowDeactivation(boolean cancelOnWindowDeactivation) { return this; }
  public IPopupChooserBuilder<@NonNull T> setCancelOnOtherWindowOpen(boolean cancelOnWindow) { return this; }
  public IPopupChooserBuilder<@NonNull T> setAutoPackHeightOnFiltering(boolean autoPackHeightOnFiltering) { myAutoPackHeight = autoPackHeightOnFiltering; return this; }
  public boolean isAutoPackHeightOnFiltering() { return myAutoPackHeight; }
}
