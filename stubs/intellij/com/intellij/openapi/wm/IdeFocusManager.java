// Stand-in for the IntelliJ Platform: requests keyboard focus for components, written from the plug-in's call sites.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

import javax.swing.SwingUtilities;
import java.awt.Component;
import java.awt.KeyboardFocusManager;

public class IdeFocusManager {
  private static final IdeFocusManager ourInstance = new IdeFocusManager();

  public static IdeFocusManager getInstance(Project project) {
    return ourInstance;
  }

  public static IdeFocusManager getGlobalInstance() {
    return ourInstance;
  }

  /** Requests focus on the EDT; forced also brings the component's window to front. */
  public void requestFocus(Component component, boolean forced) {
    Runnable request = () -> {
      if (forced) {
        java.awt.Window window = SwingUtilities.getWindowAncestor(component);
        if (window != null && !window.isFocused()) window.toFront();
      }
      if (!component.requestFocusInWindow()) component.requestFocus();
    };
    if (SwingUtilities.isEventDispatchThread()) request.run();
    else SwingUtilities.invokeLater(request);
  }

  /** The IDE frame that holds (or owns the window holding) the focus; null when no IDE frame is active. */
  public IdeFrame getLastFocusedFrame() {
    java.awt.Window window = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
    while (window != null) {
      if (window instanceof IdeFrame frame) return frame;
      window = window.getOwner();
    }
    return null;
  }

  public Component getFocusOwner() {
    return KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
  }

}
