// Stand-in for the IntelliJ Platform: an action with an on/off state, written from the plug-in's call sites.
package com.intellij.openapi.actionSystem;


import javax.swing.Icon;

public abstract class ToggleAction extends AnAction {
  /** Client property of the presentation holding the selected state after update(). */
  public static final String SELECTED_KEY = "selected";

  public ToggleAction() {
  }

  public ToggleAction(String text) {
    super(text);
  }

  public ToggleAction(String text, String description, Icon icon) {
    super(text, description, icon);
  }

  public abstract boolean isSelected(AnActionEvent e);

  public abstract void setSelected(AnActionEvent e, boolean state);

  @Override
  public void actionPerformed(AnActionEvent e) {
    boolean state = !isSelected(e);
    setSelected(e, state);
    e.getPresentation().putClientProperty(SELECTED_KEY, state);
  }

  @Override
  public void update(AnActionEvent e) {
    e.getPresentation().putClientProperty(SELECTED_KEY, isSelected(e));
  }
}
