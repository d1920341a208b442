// Stand-in for the IntelliJ Platform: knows each project's frame and status bar (the host's start registers them), written from the plug-in's call sites.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ex.WindowManagerEx;
import com.intellij.openapi.wm.impl.status.IdeStatusBarImpl;

import javax.swing.JFrame;
import java.awt.Frame;
import java.awt.Window;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class WindowManager {
  private final Map<Project, JFrame> myFrames = new LinkedHashMap<>();
  private final Map<Project, StatusBar> myStatusBars = new LinkedHashMap<>();

  public static WindowManager getInstance() {
    // Every caller gets the same static WindowManagerEx, built when that class loads, whereas the
    // platform looks the window manager up as an application service.
    return WindowManagerEx.getInstanceEx();
  }

  /** Registers the frame showing a project; an IdeFrame frame brings its own status bar. */
  public synchronized void registerFrame(Project project, JFrame frame) {
    myFrames.put(project, frame);
    if (frame instanceof IdeFrame ideFrame && ideFrame.getStatusBar() != null) myStatusBars.put(project, ideFrame.getStatusBar());
  }

  public synchronized void unregisterFrame(Project project) {
    myFrames.remove(project);
    myStatusBars.remove(project);
  }

  public synchronized JFrame getFrame(Project project) {
    if (project == null) return findVisibleFrame();
    return myFrames.get(project);
  }

  public IdeFrame getIdeFrame(Project project) {
    JFrame frame = getFrame(project);
    return frame instanceof IdeFrame ideFrame ? ideFrame : null;
  }

  public synchronized StatusBar getStatusBar(Project project) {
    return myStatusBars.get(project);
  }

  public synchronized StatusBar getOrCreateStatusBar(Project project) {
    return myStatusBars.computeIfAbsent(project, IdeStatusBarImpl::new);
  }

  public Window suggestParentWindow(Project project) {
    JFrame frame = getFrame(project);
    if (frame != null) return frame;
    return findVisibleFrame();
  }

  public synchronized JFrame findVisibleFrame() {
    for (JFrame frame : myFrames.values()) {
      if (frame.isVisible()) return frame;
    }
    for (Frame frame : Frame.getFrames()) {
      if (frame instanceof JFrame jFrame && frame.isVisible()) return jFrame;
    }
    return myFrames.isEmpty() ? null : myFrames.values().iterator().next();
  }

}
