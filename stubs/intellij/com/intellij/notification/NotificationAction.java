// Stand-in for the IntelliJ Platform: an action shown on a notification, written from the plug-in's call sites.
package com.intellij.notification;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAware;

public abstract class NotificationAction extends AnAction implements DumbAware {
  public NotificationAction(String text) {
    super(text);
  }

  @Override
  public final void actionPerformed(AnActionEvent e) {
    // An event that carries no notification silently does nothing here; the IntelliJ Platform
    // takes the notification from the event as required and fails instead of skipping.
    Notification notification = e.getData(Notification.KEY);
    if (notification != null) actionPerformed(e, notification);
  }

  public abstract void actionPerformed(AnActionEvent e, Notification notification);

  public static NotificationAction createSimple(String text, Runnable action) {
    return new NotificationAction(text) {
      @Override
      public void actionPerformed(AnActionEvent e, Notification notification) {
        action.run();
      }
    };
  }

  public static NotificationAction createSimpleExpiring(String text, Runnable action) {
    return new NotificationAction(text) {
      @Override
      public void actionPerformed(AnActionEvent e, Notification notification) {
        notification.expire();
        action.run();
      }
    };
  }

  public static NotificationAction create(String text, java.util.function.BiConsumer<AnActionEvent, Notification> action) {
    return new NotificationAction(text) {
      @Override
      public void actionPerformed(AnActionEvent e, Notification notification) {
        action.accept(e, notification);
      }
    };
  }
}
