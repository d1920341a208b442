// Stand-in for the IntelliJ Platform: a balloon tooltip and the positions it can take, written from the plug-in's call sites.
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.Disposable;
import com.intellij.ui.awt.RelativePoint;

public interface Balloon extends Disposable {
  enum Position {
    below, above, atLeft, atRight
  }

  void show(RelativePoint target, Position preferredPosition);

  void hide();

  boolean isDisposed();
}
