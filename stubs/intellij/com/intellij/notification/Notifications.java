// Stand-in for the IntelliJ Platform: the notifications bus, written from the plug-in's call sites.
package com.intellij.notification;

import com.intellij.openapi.project.Project;

public interface Notifications {
  void notify(Notification notification);

  final class Bus {
    private Bus() {
    }

    public static void notify(Notification notification) {
      notification.notify(null);
    }

    public static void notify(Notification notification, Project project) {
      notification.notify(project);
    }
  }
}
