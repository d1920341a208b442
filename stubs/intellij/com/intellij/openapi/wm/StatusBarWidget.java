// Stand-in for the IntelliJ Platform: a widget of the status bar, written from the plug-in's call sites.
package com.intellij.openapi.wm;

import com.intellij.openapi.Disposable;

public interface StatusBarWidget extends Disposable {
  String ID();

  default void install(StatusBar statusBar) {
  }

  @Override
  default void dispose() {
  }
}
