// Stand-in for the IntelliJ Platform: a drop target for dockable content, written from the plug-in's call sites.
package com.intellij.ui.docking;

import com.intellij.ui.awt.RelativePoint;
import com.intellij.ui.awt.RelativeRectangle;

import javax.swing.JComponent;

public interface DockContainer {
  enum ContentResponse {
    ACCEPT_MOVE, ACCEPT_COPY, DENY;

    public boolean canAccept() {
      return this != DENY;
    }
  }

  RelativeRectangle getAcceptArea();

  ContentResponse getContentResponse(DockableContent<?> content, RelativePoint point);

  JComponent getContainerComponent();

  void add(DockableContent<?> content, RelativePoint dropTarget);

  boolean isEmpty();

  default boolean isDisposeWhenEmpty() {
    return true;
  }

  default void closeAll() {
  }
}
