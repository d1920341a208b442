// Stand-in for the IntelliJ Platform: configures and creates a popup around a component, written from the plug-in's call sites.
package com.intellij.openapi.ui.popup;


import java.awt.Dimension;

public interface ComponentPopupBuilder {
  ComponentPopupBuilder setTitle(String title);

  ComponentPopupBuilder setResizable(boolean resizable);

  ComponentPopupBuilder setMovable(boolean movable);

  ComponentPopupBuilder setRequestFocus(boolean requestFocus);

  ComponentPopupBuilder setFocusable(boolean focusable);

  ComponentPopupBuilder setCancelOnClickOutside(boolean cancel);

  ComponentPopupBuilder setCancelOnOtherWindowOpen(boolean cancel);

  ComponentPopupBuilder setCancelOnWindowDeactivation(boolean cancel);

  ComponentPopupBuilder setCancelKeyEnabled(boolean enabled);

  ComponentPopupBuilder setShowBorder(boolean show);

  ComponentPopupBuilder setShowShadow(boolean show);

  ComponentPopupBuilder setMinSize(Dimension minSize);

  ComponentPopupBuilder setCancelButton(IconButton cancelButton);

  ComponentPopupBuilder addListener(JBPopupListener listener);

  JBPopup createPopup();
}
