// Stand-in for the IntelliJ Platform: the status bar of a project frame holding widgets, written from the plug-in's call sites.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

import javax.swing.JComponent;

public interface StatusBar {
  void addWidget(StatusBarWidget widget);

  void removeWidget(String id);

  StatusBarWidget getWidget(String id);

  void updateWidget(String id);

  void setInfo(String text);

  String getInfo();

  Project getProject();

  JComponent getComponent();
}
