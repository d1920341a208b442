// Stand-in for the IntelliJ Platform: an action holding child actions (a menu or a toolbar section), written from the plug-in's call sites.
package com.intellij.openapi.actionSystem;


import javax.swing.Icon;

public abstract class ActionGroup extends AnAction {
  public static final ActionGroup EMPTY_GROUP = new ActionGroup() {
    @Override
    public AnAction [] getChildren(AnActionEvent e) {
      return new AnAction[0];
    }
  };

  private boolean myPopup;

  public ActionGroup() {
  }

  public ActionGroup(String shortName, boolean popup) {
    this(shortName, null, null);
    myPopup = popup;
  }

  public ActionGroup(String text, String description, Icon icon) {
    super(text, description, icon);
  }

  public boolean isPopup() {
    return myPopup;
  }

  public final void setPopup(boolean popup) {
    myPopup = popup;
  }

  public abstract AnAction [] getChildren(AnActionEvent e);

  /** A group itself does nothing when performed; its children are shown instead. */
  @Override
  public void actionPerformed(AnActionEvent e) {
  }
}
