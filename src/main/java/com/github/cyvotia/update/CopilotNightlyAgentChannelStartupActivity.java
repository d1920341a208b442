/*
 * At project startup, checks whether the plugin hosts include the nightly-agent channel and, if
 * so, shows a warning notification. The check is skipped in unit-test mode or when the local
 * checkAgentNightlyChannel flag is off. The notification's remove action clears that flag, drops
 * the agent channel from the stored hosts and adds the nightly channel. Its hide action only
 * clears the flag. Both actions expire the notification when chosen.
 */
package com.github.cyvotia.update;

import com.github.cyvotia.CopilotBundle;
import com.github.cyvotia.CopilotNotifications;
import com.github.cyvotia.settings.CopilotLocalApplicationSettings;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.ProjectActivity;
import com.intellij.openapi.updateSettings.impl.UpdateSettings;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * If the nightly-agent plugin channel is configured, offers to replace it with the nightly channel.
 */
public class CopilotNightlyAgentChannelStartupActivity implements ProjectActivity {

  private static final Logger LOG = Logger.getInstance(CopilotNightlyAgentChannelStartupActivity.class);
  private static final String AGENT_NIGHTLY_CHANNEL = "https://plugins.jetbrains.com/plugins/nightly-agent/17718";
  private static final String NIGHTLY_CHANNEL = "https://plugins.jetbrains.com/plugins/nightly/17718";

  /**
   * Ensures the check runs once per activity instance: compareAndSet lets only the first caller
   * through, even if several projects open at the same time.
   */
  private final AtomicBoolean hasRun = new AtomicBoolean(false);

  @Nullable
  @Override
  public Object execute(@NotNull Project project, @NotNull Continuation<? super Unit> continuation) {
    if (!hasRun.compareAndSet(false, true) || ApplicationManager.getApplication().isUnitTestMode()) {
      return null;
    }

    if (!CopilotLocalApplicationSettings.settings().checkAgentNightlyChannel) return null;

    // Read through getPluginHosts only for the presence check and the warning log; the edits below
    // go to getStoredPluginHosts instead.
    List<String> hostListCopy = UpdateSettings.getInstance().getPluginHosts();
    boolean agentNightlyChannelPresent = hostListCopy.contains(AGENT_NIGHTLY_CHANNEL);
    if (!agentNightlyChannelPresent) return null;

    Notification notification = CopilotNotifications.createFullContentNotification(CopilotBundle.get("nightlyChannelNotification.title"),
      CopilotBundle.get("nightlyChannelNotification.message"),
      NotificationType.WARNING,
      true);

    notification.addAction(NotificationAction.createSimpleExpiring(CopilotBundle.get("nightlyChannelNotification.removeChannelButton"), () -> {
      CopilotLocalApplicationSettings.settings().checkAgentNightlyChannel = false;
      // removeIf returns false when no stored entry matched, and that is only logged. The nightly
      // channel is still added afterwards.
      boolean ok = UpdateSettings.getInstance().getStoredPluginHosts().removeIf(given -> AGENT_NIGHTLY_CHANNEL.equals(given));
      if (!ok) {
        LOG.warn("Failed to remove the nightly-agent channel: " + hostListCopy);
      }
      UpdateSettings.getInstance().getStoredPluginHosts().add(NIGHTLY_CHANNEL);
    }));
    notification.addAction(NotificationAction.createSimpleExpiring(CopilotBundle.get("nightlyChannelNotification.hideButton"),
      () -> CopilotLocalApplicationSettings.settings().checkAgentNightlyChannel = false));

    notification.notify(project);

    // Returns at once without suspending; the notification actions run later, when the user picks
    // one.
    return null;
  }

}
