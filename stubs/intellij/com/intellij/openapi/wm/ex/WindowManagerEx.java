// Stand-in for the IntelliJ Platform: the extended window manager, written from the plug-in's call sites.
package com.intellij.openapi.wm.ex;

import com.intellij.openapi.wm.WindowManager;

import java.awt.KeyboardFocusManager;
import java.awt.Window;

public class WindowManagerEx extends WindowManager {
  private static final WindowManagerEx ourInstance = new WindowManagerEx();

  protected WindowManagerEx() {
  }

  public static WindowManagerEx getInstanceEx() {
    return ourInstance;
  }

  /** The focused window, else the last active one, else a visible project frame. */
  public Window getMostRecentFocusedWindow() {
    KeyboardFocusManager manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
    Window window = manager.getFocusedWindow();
    if (window == null) window = manager.getActiveWindow();
    for (Window w = window; w != null; w = w.getOwner()) {
      if (w instanceof com.intellij.openapi.wm.IdeFrame) return w;
    }
    return window != null ? window : findVisibleFrame();
  }
}
