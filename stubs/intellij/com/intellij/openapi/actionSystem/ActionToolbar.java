// Stand-in for the IntelliJ Platform: a row of action buttons, written from the plug-in's call sites.
package com.intellij.openapi.actionSystem;


import javax.swing.JComponent;
import java.awt.Dimension;

public interface ActionToolbar {
  Dimension DEFAULT_MINIMUM_BUTTON_SIZE = new Dimension(22, 22);
  Dimension NAVBAR_MINIMUM_BUTTON_SIZE = new Dimension(20, 20);

  JComponent getComponent();

  String getPlace();

  ActionGroup getActionGroup();

  void setTargetComponent(JComponent component);

  void updateActionsImmediately();
}
