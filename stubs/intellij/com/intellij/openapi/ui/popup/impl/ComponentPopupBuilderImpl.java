// Stand-in for the IntelliJ Platform: the builder of component popups, written from the plug-in's call sites.
package com.intellij.openapi.ui.popup.impl;

import com.intellij.openapi.ui.popup.ComponentPopupBuilder;
import com.intellij.openapi.ui.popup.IconButton;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.JBPopupListener;

import javax.swing.JComponent;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

public final class ComponentPopupBuilderImpl implements ComponentPopupBuilder {
  private final PopupImpl myPopup;
  private final List<JBPopupListener> myListeners = new ArrayList<>();

  public ComponentPopupBuilderImpl(JComponent content, JComponent preferredFocus) {
    myPopup = new PopupImpl(content, preferredFocus);
    // A component popup leaves the focus where it is unless the caller asks for it.
    myPopup.myRequestFocus = false;
  }

  @Override public ComponentPopupBuilder setTitle(String title) { myPopup.myTitle = title; return this; }
  @Override public ComponentPopupBuilder setResizable(boolean resizable) { myPopup.myResizable = resizable; return this; }
  @Override public ComponentPopupBuilder setMovable(boolean movable) { myPopup.myMovable = movable; return this; }
  @Override public ComponentPopupBuilder setRequestFocus(boolean requestFocus) { myPopup.myRequestFocus = requestFocus; return this; }
  @Override public ComponentPopupBuilder setFocusable(boolean focusable) { myPopup.myFocusable = focusable; return this; }
  @Override public ComponentPopupBuilder setCancelOnClickOutside(boolean cancel) { myPopup.myCancelOnClickOutside = cancel; return this; }
  @Override public ComponentPopupBuilder setCancelOnOtherWindowOpen(boolean cancel) { myPopup.myCancelOnOtherWindowOpen = cancel; return this; }
  @Override public ComponentPopupBuilder setCancelOnWindowDeactivation(boolean cancel) { myPopup.myCancelOnWindowDeactivation = cancel; return this; }
  @Override public ComponentPopupBuilder setCancelKeyEnabled(boolean enabled) { myPopup.myCancelKeyEnabled = enabled; return this; }
  @Override public ComponentPopupBuilder setShowBorder(boolean show) { myPopup.myShowBorder = show; return this; }
  /**
   * The shadow flag is ignored in this stub, while the IntelliJ builder passes it on to the popup
   * it creates.
   */
  @Override public ComponentPopupBuilder setShowShadow(boolean show) { return this; }
  @Override public ComponentPopupBuilder setMinSize(Dimension minSize) { myPopup.myMinSize = minSize; return this; }
  @Override public ComponentPopupBuilder setCancelButton(IconButton cancelButton) { myPopup.myCancelButton = cancelButton; return this; }
  @Override public ComponentPopupBuilder addListener(JBPopupListener listener) { myListeners.add(listener); return this; }

  @Override
  public JBPopup createPopup() {
    for (JBPopupListener listener : myListeners) myPopup.addListener(listener);
    // Every call returns the same popup here, with the listeners added to it again, whereas
    // IntelliJ builds a new popup on each createPopup call.
    return myPopup;
  }
}
