// Stand-in for the IntelliJ Platform: a Swing button that shows an action's presentation, updates it and performs the action on click, written from the plug-in's call sites.
package com.intellij.openapi.actionSystem.impl;

import com.intellij.ide.ActivityTracker;
import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.ActionButtonComponent;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.actionSystem.ToggleAction;
import com.intellij.openapi.actionSystem.ex.ActionUtil;
import com.intellij.openapi.util.Key;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Shows an action as a small Swing button whose presentation (a clone of the template when none is
 * passed) drives tooltip, visibility and enabled state through a property listener, and a left
 * press then release inside the enabled button performs the action. Each new button joins a weak,
 * synchronized static set, and the first one hooks a single ActivityTracker listener that re-runs
 * update() on every showing button on the event thread. performAction updates first and stops if
 * disabled, opens a popup group as a menu below the button instead of performing it, then updates
 * the button and bumps the tracker.
 */
public class ActionButton extends JComponent implements ActionButtonComponent {
  public static final Key<Boolean> HIDE_DROPDOWN_ICON = Key.create("HIDE_DROPDOWN_ICON");

  private static final Map<ActionButton, Boolean> ourLiveButtons = Collections.synchronizedMap(new WeakHashMap<>());
  private static boolean ourTrackerListenerInstalled;

  protected final AnAction myAction;
  protected final Presentation myPresentation;
  protected final String myPlace;
  private Dimension myMinimumButtonSize;
  private ActionButtonLook myLook = new IdeaActionButtonLook();
  private boolean myRollover;
  private boolean myMouseDown;
  private final PropertyChangeListener myPresentationListener = e -> {
    syncWithPresentation();
    revalidate();
    repaint();
  };

  public ActionButton(AnAction action, Presentation presentation, String place, Dimension minimumSize) {
    myAction = action;
    myPresentation = presentation != null ? presentation : action.getTemplatePresentation().clone();
    myPlace = place;
    myMinimumButtonSize = minimumSize;
    setOpaque(false);
    setFocusable(false);
    myPresentation.addPropertyChangeListener(myPresentationListener);
    syncWithPresentation();
    MouseAdapter mouse = new MouseAdapter() {
      @Override
      public void mouseEntered(MouseEvent e) {
        myRollover = true;
        repaint();
      }

      @Override
      public void mouseExited(MouseEvent e) {
        myRollover = false;
        repaint();
      }

      @Override
      public void mousePressed(MouseEvent e) {
        if (SwingUtilities.isLeftMouseButton(e)) {
          myMouseDown = true;
          repaint();
        }
      }

      @Override
      public void mouseReleased(MouseEvent e) {
        boolean wasDown = myMouseDown;
        myMouseDown = false;
        repaint();
        if (wasDown && SwingUtilities.isLeftMouseButton(e) && contains(e.getPoint()) && isEnabled()) {
          performAction(e);
        }
      }
    };
    addMouseListener(mouse);
    ourLiveButtons.put(this, Boolean.TRUE);
    installTrackerListener();
  }

  private static synchronized void installTrackerListener() {
    if (ourTrackerListenerInstalled) return;
    ourTrackerListenerInstalled = true;
    ActivityTracker.getInstance().addListener(() -> SwingUtilities.invokeLater(ActionButton::updateAllShowing));
  }

  private static void updateAllShowing() {
    ArrayList<ActionButton> buttons;
    synchronized (ourLiveButtons) {
      buttons = new ArrayList<>(ourLiveButtons.keySet());
    }
    for (ActionButton button : buttons) {
      if (button.isShowing()) button.update();
    }
  }

  private void syncWithPresentation() {
    String description = myPresentation.getDescription();
    String text = myPresentation.getText();
    setToolTipText(description != null && !description.isEmpty() ? description : text != null && !text.isEmpty() ? text : null);
    setVisible(myPresentation.isVisible());
    super.setEnabled(myPresentation.isEnabled());
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    repaint();
  }

  public AnAction getAction() {
    return myAction;
  }

  public Presentation getPresentation() {
    return myPresentation;
  }

  public String getPlace() {
    return myPlace;
  }

  public void setLook(ActionButtonLook look) {
    myLook = look != null ? look : new IdeaActionButtonLook();
    repaint();
  }

  protected ActionButtonLook getLook() {
    return myLook;
  }

  protected DataContext getDataContext() {
    return DataManager.getInstance().getDataContext(this);
  }

  protected AnActionEvent createEvent(InputEvent inputEvent) {
    return new AnActionEvent(inputEvent, getDataContext(), myPlace, myPresentation, null,
                             inputEvent == null ? 0 : inputEvent.getModifiersEx());
  }

  /** Runs the action's update() against this button's presentation. */
  public void update() {
    ActionUtil.performDumbAwareUpdate(myAction, createEvent(null), false);
    syncWithPresentation();
    repaint();
  }

  /** Performs the action as a mouse click would. */
  public void click() {
    performAction(null);
  }

  protected void performAction(MouseEvent e) {
    AnActionEvent event = createEvent(e);
    if (!ActionUtil.lastUpdateAndCheckDumb(myAction, event, false)) {
      syncWithPresentation();
      return;
    }
    if (myAction instanceof ActionGroup group && group.isPopup()) {
      JPopupMenu menu = new JPopupMenu();
      ActionMenuBuilder.fill(menu, group, event.getDataContext(), myPlace);
      if (isShowing()) menu.show(this, 0, getHeight());
    }
    else {
      ActionUtil.performActionDumbAwareWithCallbacks(myAction, event);
    }
    update();
    ActivityTracker.getInstance().inc();
  }

  public boolean isSelected() {
    return Boolean.TRUE.equals(myPresentation.getClientProperty(ToggleAction.SELECTED_KEY));
  }

  @Override
  public int getPopState() {
    if (isSelected()) return SELECTED;
    if (myMouseDown && myRollover && isEnabled()) return PUSHED;
    if (myRollover && isEnabled()) return POPPED;
    return NORMAL;
  }

  protected Icon getIcon() {
    Icon icon = myPresentation.getIcon();
    if (!isEnabled() && myPresentation.getDisabledIcon() != null) return myPresentation.getDisabledIcon();
    return icon;
  }

  @Override
  public void addNotify() {
    super.addNotify();
    update();
  }

  @Override
  public Dimension getPreferredSize() {
    if (isPreferredSizeSet()) return super.getPreferredSize();
    Icon icon = getIcon();
    Insets insets = getInsets();
    int w = (icon != null ? icon.getIconWidth() : 16) + insets.left + insets.right;
    int h = (icon != null ? icon.getIconHeight() : 16) + insets.top + insets.bottom;
    return new Dimension(Math.max(w, myMinimumButtonSize.width), Math.max(h, myMinimumButtonSize.height));
  }

  @Override
  public Dimension getMinimumSize() {
    return isMinimumSizeSet() ? super.getMinimumSize() : getPreferredSize();
  }

  @Override
  protected void paintComponent(Graphics g) {
    int state = getPopState();
    myLook.paintBackground(g, this, state);
    Icon icon = getIcon();
    if (icon != null) {
      Insets insets = getInsets();
      int x = insets.left + (getWidth() - insets.left - insets.right - icon.getIconWidth()) / 2;
      int y = insets.top + (getHeight() - insets.top - insets.bottom - icon.getIconHeight()) / 2;
      paintIconAt(g, icon, x, y);
    }
    myLook.paintBorder(g, this, state);
  }

  protected void paintIconAt(Graphics g, Icon icon, int x, int y) {
    Graphics2D g2 = (Graphics2D)g.create();
    try {
      if (!isEnabled()) g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f));
      myLook.paintIcon(g2, this, icon, x, y);
    }
    finally {
      g2.dispose();
    }
  }

  @Override
  public String toString() {
    return "ActionButton(" + myAction + ")";
  }
}
