package com.github.cyvotia.util;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.wm.IdeFocusManager;
import com.intellij.openapi.wm.IdeFrame;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ApplicationUtil {
  private ApplicationUtil() {
  }

  /**
   * The project of the last focused IDE frame, or else the first open project; null when no
   * project is open.
   */
  @Nullable
  public static Project findCurrentProject() {
    IdeFrame frame = IdeFocusManager.getGlobalInstance().getLastFocusedFrame();
    Project project = frame != null ? frame.getProject() : null;
    if (isValid(project)) {
      return project;
    }
    List<Project> projects = findValidProjects();
    return projects.isEmpty() ? null : projects.get(0);
  }

  /**
   * Open projects that are neither default nor disposed.
   */
  @NotNull
  public static List<Project> findValidProjects() {
    return Arrays.stream(ProjectManager.getInstance().getOpenProjects())
        .filter(ApplicationUtil::isValid)
        .toList();
  }

  private static boolean isValid(@Nullable Project project) {
    return project != null && !project.isDisposed() && !project.isDefault();
  }
}
