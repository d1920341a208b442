// Stand-in for the IntelliJ Platform: a group holding a mutable list of child actions, written from the plug-in's call sites.
package com.intellij.openapi.actionSystem;


import javax.swing.Icon;
import java.util.ArrayList;
import java.util.List;

public class DefaultActionGroup extends ActionGroup {
  private final List<AnAction> myChildren = new ArrayList<>();

  public DefaultActionGroup() {
  }

  public DefaultActionGroup(AnAction ... actions) {
    for (AnAction action : actions) add(action);
  }

  public DefaultActionGroup(List<? extends AnAction> actions) {
    for (AnAction action : actions) add(action);
  }

  public DefaultActionGroup(String shortName, boolean popup) {
    super(shortName, popup);
  }

  public DefaultActionGroup(String shortName, List<? extends AnAction> actions) {
    super(shortName, false);
    for (AnAction action : actions) add(action);
  }

  public DefaultActionGroup(String text, String description, Icon icon) {
    super(text, description, icon);
  }

  public final synchronized void add(AnAction action) {
    add(action, Constraints.LAST);
  }

  public final synchronized void add(AnAction action, Constraints constraint) {
    switch (constraint.myAnchor) {
      case FIRST -> myChildren.add(0, action);
      case BEFORE, AFTER -> {
        int index = indexOfId(constraint.myRelativeToActionId);
        // When the relative action is not in the group, this stub appends at the end at once,
        // while the IntelliJ Platform holds the action back and inserts it next to its anchor once
        // that action is added.
        if (index < 0) myChildren.add(action);
        else myChildren.add(constraint.myAnchor == Anchor.BEFORE ? index : index + 1, action);
      }
      default -> myChildren.add(action);
    }
  }

  private int indexOfId(String actionId) {
    if (actionId == null) return -1;
    AnAction relative = ActionManager.getInstance().getAction(actionId);
    return relative == null ? -1 : myChildren.indexOf(relative);
  }

  public final void addAll(AnAction ... actions) {
    for (AnAction action : actions) add(action);
  }

  public final void addAll(List<? extends AnAction> actions) {
    for (AnAction action : actions) add(action);
  }

  public final void addSeparator() {
    add(Separator.getInstance());
  }

  public final void addSeparator(String text) {
    add(Separator.create(text));
  }

  public final synchronized void remove(AnAction action) {
    myChildren.remove(action);
  }

  public final synchronized void removeAll() {
    myChildren.clear();
  }

  public final synchronized boolean containsAction(AnAction action) {
    return myChildren.contains(action);
  }

  public final synchronized int getChildrenCount() {
    return myChildren.size();
  }

  public final synchronized AnAction [] getChildActionsOrStubs() {
    return myChildren.toArray(new AnAction[0]);
  }

  @Override
  public synchronized AnAction [] getChildren(AnActionEvent e) {
    return myChildren.toArray(new AnAction[0]);
  }
}
