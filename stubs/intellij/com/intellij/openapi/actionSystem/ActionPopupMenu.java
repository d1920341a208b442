// Stand-in for the IntelliJ Platform: a context menu built from an action group, written from the plug-in's call sites.
package com.intellij.openapi.actionSystem;


import javax.swing.JComponent;
import javax.swing.JPopupMenu;

public interface ActionPopupMenu {
  JPopupMenu getComponent();

  String getPlace();

  ActionGroup getActionGroup();

  void setTargetComponent(JComponent component);
}
