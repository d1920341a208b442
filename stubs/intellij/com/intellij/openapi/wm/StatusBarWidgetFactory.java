// Stand-in for the IntelliJ Platform: creates a status bar widget for a project (plugin.xml statusBarWidgetFactory; the host's start adds the widgets to each frame's status bar), written from the plug-in's call sites.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

public interface StatusBarWidgetFactory {
  String getId();

  String getDisplayName();

  default boolean isAvailable(Project project) {
    return true;
  }

  StatusBarWidget createWidget(Project project);

  default void disposeWidget(StatusBarWidget widget) {
    widget.dispose();
  }

  default boolean canBeEnabledOn(StatusBar statusBar) {
    return true;
  }

  default boolean isEnabledByDefault() {
    return true;
  }
}
