// Stand-in for the IntelliJ Platform: one tab of a tool window, holding a component, written from the plug-in's call sites.
package com.intellij.ui.content;

import com.intellij.openapi.Disposable;

import javax.swing.Icon;
import javax.swing.JComponent;

public interface Content extends Disposable {
  JComponent getComponent();

  void setComponent(JComponent component);

  JComponent getPreferredFocusableComponent();

  void setPreferredFocusableComponent(JComponent component);

  String getDisplayName();

  void setDisplayName(String displayName);

  String getTabName();

  String getDescription();

  void setDescription(String description);

  Icon getIcon();

  void setIcon(Icon icon);

  boolean isCloseable();

  void setCloseable(boolean closeable);

  boolean isPinned();

  void setPinned(boolean pinned);

  boolean isSelected();

  Disposable getDisposer();

  /** Disposed together with this content (when it is removed with dispose=true). */
  void setDisposer(Disposable disposer);

  ContentManager getManager();
}
