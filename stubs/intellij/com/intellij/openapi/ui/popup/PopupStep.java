// Stand-in for the IntelliJ Platform: one step of a (possibly nested) popup, written from the plug-in's call sites.
package com.intellij.openapi.ui.popup;


public interface PopupStep<T> {
  PopupStep<?> FINAL_CHOICE = null;

  String getTitle();

  /** Returns the next step (a nested popup) or FINAL_CHOICE to close the popup. */
  PopupStep<?> onChosen(T selectedValue, boolean finalChoice);

  boolean hasSubstep(T selectedValue);

  void canceled();

  boolean isSelectable(T value);

  default Runnable getFinalRunnable() {
    return null;
  }
}
