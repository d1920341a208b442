/*
 * Enables a debug UI in the launched process by setting an environment variable on its command
 * line, then shows a notification linking to that port on localhost.
 */
package com.github.cyvotia.util;

import com.github.cyvotia.CopilotNotifications;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.ide.BrowserUtil;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationType;

public class DebugServer {
  public static void enableDebugServer(GeneralCommandLine cmdline) {
    // Must run before the process starts, since environment changes only apply at launch; the port
    // here must match the notification text and link.
    cmdline.withEnvironment("GH_COPILOT_DEBUG_UI_PORT", "8180");
    informAboutDebugServer();
  }

  private static void informAboutDebugServer() {
    final Notification notification = CopilotNotifications.createFullContentNotification(
        "Copilot Development",
        "Copilot is running in development mode. The debug server is listening on port 8180.",
        NotificationType.INFORMATION,
        true
    );
    // The expiring action closes the notification once clicked.
    notification.addAction(NotificationAction.createSimpleExpiring("Open Debug Server", () -> BrowserUtil.open("http://localhost:8180")));
    // A null project shows the notification at application level.
    notification.notify(null);
  }
}
