// Stand-in for the IntelliJ Platform: a JPopupMenu filled from an action group each time it opens, written from the plug-in's call sites.
package com.intellij.openapi.actionSystem.impl;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionPopupMenu;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import java.awt.Component;

/**
 * Rebuilds the menu from the group each time it is about to show, taking data from the target
 * component when one is set and otherwise from the menu's invoker.
 */
public final class ActionPopupMenuImpl implements ActionPopupMenu {
  private final String myPlace;
  private final ActionGroup myGroup;
  private final JPopupMenu myMenu = new JPopupMenu();
  private JComponent myTargetComponent;

  public ActionPopupMenuImpl(String place, ActionGroup group) {
    myPlace = place;
    myGroup = group;
    myMenu.addPopupMenuListener(new PopupMenuListener() {
      @Override
      public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        myMenu.removeAll();
        Component context = myTargetComponent != null ? myTargetComponent : myMenu.getInvoker();
        ActionMenuBuilder.fill(myMenu, myGroup, DataManager.getInstance().getDataContext(context), myPlace);
      }

      @Override
      public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
      }

      @Override
      public void popupMenuCanceled(PopupMenuEvent e) {
      }
    });
  }

  @Override
  public JPopupMenu getComponent() {
    return myMenu;
  }

  @Override
  public String getPlace() {
    return myPlace;
  }

  @Override
  public ActionGroup getActionGroup() {
    return myGroup;
  }

  @Override
  public void setTargetComponent(JComponent component) {
    myTargetComponent = component;
  }
}
