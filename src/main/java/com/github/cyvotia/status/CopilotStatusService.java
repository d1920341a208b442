package com.github.cyvotia.status;

import com.github.cyvotia.lang.agent.CopilotAgent;
import com.github.cyvotia.statusBar.CopilotStatusBarWidget;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.Pair;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds the current {@link CopilotStatus} with its optional message and publishes every change on
 * {@link CopilotStatusListener#TOPIC}.
 */
public final class CopilotStatusService {
  private static final Logger LOG = Logger.getInstance(CopilotStatusService.class);

  private static final Object lock = new Object();
  private static @Nullable CopilotStatus status;
  private static @Nullable String message;

  private CopilotStatusService() {
  }

  /**
   * The current status and its message (null when there is none). Before the server reported
   * anything it is NotSignedIn, or Unsupported when the server cannot run here.
   */
  @NotNull
  public static Pair<CopilotStatus, String> getCurrentStatus() {
    synchronized (lock) {
      if (status == null) {
        return Pair.create(CopilotAgent.isAgentSupported() ? CopilotStatus.NotSignedIn : CopilotStatus.Unsupported, null);
      }
      return Pair.create(status, message);
    }
  }

  public static void notifyApplication(@NotNull CopilotStatus newStatus) {
    notifyApplication(newStatus, null);
  }

  /**
   * Stores the status and publishes it to the application's subscribers, also when it did not
   * change (listeners use it to refresh).
   */
  public static void notifyApplication(@NotNull CopilotStatus newStatus, @Nullable String customMessage) {
    final boolean changed;
    synchronized (lock) {
      changed = newStatus != status || !Objects.equals(customMessage, message);
      status = newStatus;
      message = customMessage;
    }
    if (changed) {
      LOG.debug("Copilot status: " + newStatus + (customMessage != null ? " (" + customMessage + ")" : ""));
    }
    final var application = ApplicationManager.getApplication();
    if (application == null || application.isDisposed()) {
      return;
    }
    application.getMessageBus().syncPublisher(CopilotStatusListener.TOPIC).onCopilotStatus(newStatus, customMessage);
    // The status bar widgets read the status when they repaint.
    application.invokeLater(() -> {
      for (Project project : ProjectManager.getInstance().getOpenProjects()) {
        if (!project.isDisposed()) {
          CopilotStatusBarWidget.update(project);
        }
      }
    });
  }
}
