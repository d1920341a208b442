// Stand-in for the IntelliJ Platform: helpers to update and perform actions, written from the plug-in's call sites.
package com.intellij.openapi.actionSystem.ex;

import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;

import java.awt.event.InputEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ActionUtil {
  private static final Logger LOG = Logger.getLogger(ActionUtil.class.getName());

  private ActionUtil() {
  }

  /** Runs update() on the event's presentation; returns whether the action is enabled (and visible when visibilityMatters). */
  public static boolean lastUpdateAndCheckDumb(AnAction action, AnActionEvent e, boolean visibilityMatters) {
    performDumbAwareUpdate(action, e, true);
    return e.getPresentation().isEnabled() && (!visibilityMatters || e.getPresentation().isVisible());
  }

  public static boolean performDumbAwareUpdate(AnAction action, AnActionEvent e, boolean beforeActionPerformed) {
    try {
      if (beforeActionPerformed) action.beforeActionPerformedUpdate(e);
      else action.update(e);
    }
    catch (RuntimeException ex) {
      LOG.log(Level.WARNING, "update() of " + action + " failed", ex);
      return false;
    }
    return true;
  }

  public static void performActionDumbAwareWithCallbacks(AnAction action, AnActionEvent e) {
    action.actionPerformed(e);
  }

  /** Updates the action with a fresh presentation and performs it when enabled; onDone runs afterwards either way. */
  public static void invokeAction(AnAction action, DataContext dataContext, String place,
                                  InputEvent inputEvent, Runnable onDone) {
    AnActionEvent event = AnActionEvent.createFromAnAction(action, inputEvent, place != null ? place : ActionPlaces.UNKNOWN, dataContext);
    try {
      if (lastUpdateAndCheckDumb(action, event, true)) {
        performActionDumbAwareWithCallbacks(action, event);
      }
    }
    finally {
      if (onDone != null) onDone.run();
    }
  }
}
