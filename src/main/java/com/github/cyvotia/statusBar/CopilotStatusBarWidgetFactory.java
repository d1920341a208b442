/*
 * Registers one Cyvotia widget per project status bar. The id and display name identify it, and
 * both availability checks return true unconditionally, so the widget is offered for every project
 * and every status bar.
 */
package com.github.cyvotia.statusBar;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.StatusBar;
import com.intellij.openapi.wm.StatusBarWidget;
import com.intellij.openapi.wm.StatusBarWidgetFactory;

import org.jetbrains.annotations.NotNull;

/**
 * Registered in plugin.xml as statusBarWidgetFactory; puts {@link CopilotStatusBarWidget} into
 * every project's status bar.
 */
public class CopilotStatusBarWidgetFactory implements StatusBarWidgetFactory {
  /**
   * Same id as {@link CopilotStatusBarWidget#ID()}.
   */
  private static final String ID = "com.github.cyvotia.status.widget";

  @Override
  public @NotNull String getId() {
    return ID;
  }

  @Override
  public @NotNull String getDisplayName() {
    return "Cyvotia";
  }

  @Override
  public boolean isAvailable(@NotNull Project project) {
    return true;
  }

  @Override
  public @NotNull StatusBarWidget createWidget(@NotNull Project project) {
    // Each project gets a fresh widget built for it; the factory keeps no reference to the widgets
    // it returns.
    return new CopilotStatusBarWidget(project);
  }

  @Override
  public boolean canBeEnabledOn(@NotNull StatusBar statusBar) {
    return true;
  }
}
