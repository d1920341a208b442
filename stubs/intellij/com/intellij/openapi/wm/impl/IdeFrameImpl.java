// Stand-in for the IntelliJ Platform: a project's main window (a JFrame with a status bar), for the host's start, written from the plug-in's call sites.
package com.intellij.openapi.wm.impl;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.IdeFrame;
import com.intellij.openapi.wm.StatusBar;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.openapi.wm.impl.status.IdeStatusBarImpl;

import javax.swing.JComponent;
import javax.swing.JFrame;
import java.awt.BorderLayout;

public class IdeFrameImpl extends JFrame implements IdeFrame {
  private final Project myProject;
  private final IdeStatusBarImpl myStatusBar;

  public IdeFrameImpl(Project project, String title) {
    super(title == null ? project.getName() : title);
    myProject = project;
    myStatusBar = new IdeStatusBarImpl(project);
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(myStatusBar, BorderLayout.SOUTH);
    DataManager.registerDataProvider(getRootPane(), dataId -> CommonDataKeys.PROJECT.is(dataId) ? myProject : null);
    WindowManager.getInstance().registerFrame(project, this);
  }

  @Override
  public Project getProject() {
    return myProject;
  }

  @Override
  public StatusBar getStatusBar() {
    return myStatusBar;
  }

  @Override
  public JComponent getComponent() {
    return getRootPane();
  }
}
