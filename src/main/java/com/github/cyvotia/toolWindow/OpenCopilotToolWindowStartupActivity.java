/*
 * Shows or hides the tool window with id "github.copilotToolWindow" according to the
 * application-wide completions-tool-window setting. runActivity reads the stored setting and, if
 * the project has that tool window, sets its availability. The settings-change callback reruns
 * runActivity for every open project, so it ignores its enabled argument and rereads the setting
 * instead.
 */
package com.github.cyvotia.toolWindow;

import com.github.cyvotia.settings.CopilotApplicationSettings;
import com.github.cyvotia.settings.CopilotSettingsListener;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.startup.StartupActivity;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;

import org.jetbrains.annotations.NotNull;

/**
 * Also the application listener on CopilotApplicationState.SETTINGS_TOPIC, so the setting changed at
 * run time applies to the open projects.
 */
public class OpenCopilotToolWindowStartupActivity implements StartupActivity.DumbAware, CopilotSettingsListener {
  @Override
  public void onEnableCompletionsToolWindowChanged(boolean enabled) {
    for (Project project : ProjectManager.getInstance().getOpenProjects()) {
      runActivity(project);
    }
  }

  @Override
  public void runActivity(@NotNull Project project) {
    boolean enableCompletionsToolWindow = CopilotApplicationSettings.settings().isCompletionsToolWindowEnabled();

    final ToolWindow toolWindow = ToolWindowManager.getInstance(project).getToolWindow("github.copilotToolWindow");
    if (toolWindow != null) {
      // invokeLater runs the change later on the UI thread, using the setting value read before
      // scheduling.
      ApplicationManager.getApplication().invokeLater(() -> toolWindow.setAvailable(enableCompletionsToolWindow, null));
    }
  }
}
