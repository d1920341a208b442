// Stand-in for the IntelliJ Platform: the "do not ask again" check box of a message dialog, written from the plug-in's call sites.
package com.intellij.openapi.ui;


public interface DoNotAskOption {
  boolean isToBeShown();

  void setToBeShown(boolean toBeShown, int exitCode);

  boolean canBeHidden();

  boolean shouldSaveOptionsOnCancel();

  String getDoNotShowMessage();
}
