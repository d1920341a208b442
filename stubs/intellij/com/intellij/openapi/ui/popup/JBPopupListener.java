// Stand-in for the IntelliJ Platform: listens to a popup being shown and closed, written from the plug-in's call sites.
package com.intellij.openapi.ui.popup;


public interface JBPopupListener {
  default void beforeShown(LightweightWindowEvent event) {
  }

  default void onClosed(LightweightWindowEvent event) {
  }
}
