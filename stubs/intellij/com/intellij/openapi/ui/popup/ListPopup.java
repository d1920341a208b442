// Stand-in for the IntelliJ Platform: a popup showing the values of a list step, written from the plug-in's call sites.
package com.intellij.openapi.ui.popup;


public interface ListPopup extends JBPopup {
  ListPopupStep<?> getListStep();

  /** Chooses the value at the index as a click would. */
  void handleSelect(int index);
}
