// Stand-in for the IntelliJ Platform: a project's main window, written from the plug-in's call sites.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

import javax.swing.JComponent;

public interface IdeFrame {
  Project getProject();

  StatusBar getStatusBar();

  JComponent getComponent();
}
