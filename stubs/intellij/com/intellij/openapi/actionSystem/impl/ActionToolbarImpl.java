// Stand-in for the IntelliJ Platform: a panel of action buttons built from a group, written from the plug-in's call sites.
package com.intellij.openapi.actionSystem.impl;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.Separator;
import com.intellij.ide.DataManager;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

/**
 * Lays out one ActionButton per child, or a separator line across the axis, in a box along the
 * chosen axis. Children are fetched only on construction and updateActionsImmediately, and buttons
 * read data from the target component once set.
 */
public final class ActionToolbarImpl extends JPanel implements ActionToolbar {
  private final String myPlace;
  private final ActionGroup myGroup;
  private final boolean myHorizontal;
  private JComponent myTargetComponent;

  public ActionToolbarImpl(String place, ActionGroup group, boolean horizontal) {
    myPlace = place;
    myGroup = group;
    myHorizontal = horizontal;
    setOpaque(false);
    setLayout(new BoxLayout(this, horizontal ? BoxLayout.X_AXIS : BoxLayout.Y_AXIS));
    rebuild();
  }

  private void rebuild() {
    removeAll();
    DataContext context = DataManager.getInstance().getDataContext(myTargetComponent != null ? myTargetComponent : this);
    for (AnAction action : myGroup.getChildren(AnActionEvent.createFromDataContext(myPlace, null, context))) {
      if (action instanceof Separator) {
        add(new JSeparator(myHorizontal ? SwingConstants.VERTICAL : SwingConstants.HORIZONTAL));
      }
      else {
        add(new ActionButton(action, action.getTemplatePresentation().clone(), myPlace, DEFAULT_MINIMUM_BUTTON_SIZE) {
          @Override
          protected DataContext getDataContext() {
            return DataManager.getInstance().getDataContext(myTargetComponent != null ? myTargetComponent : this);
          }
        });
      }
    }
    revalidate();
    repaint();
  }

  @Override
  public JComponent getComponent() {
    return this;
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

  @Override
  public void updateActionsImmediately() {
    rebuild();
  }
}
