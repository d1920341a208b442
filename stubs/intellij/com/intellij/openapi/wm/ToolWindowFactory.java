// Stand-in for the IntelliJ Platform: creates a tool window's contents (declared in plugin.xml), written from the plug-in's call sites.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

public interface ToolWindowFactory {
  /** Called once when the tool window is registered. */
  default void init(ToolWindow toolWindow) {
  }

  /** Whether the tool window starts available. */
  default boolean shouldBeAvailable(Project project) {
    return true;
  }

  /** Called the first time the tool window is shown. */
  void createToolWindowContent(Project project, ToolWindow toolWindow);
}
