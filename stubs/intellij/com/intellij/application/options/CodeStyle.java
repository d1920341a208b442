// Stand-in for the IntelliJ Platform: the code style (indent and tab sizes) of a project, written from the plug-in's call sites.
package com.intellij.application.options;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Settings are kept per project in memory; every file type uses 4 columns unless set otherwise. */
public final class CodeStyle {
  private static final Settings ourDefault = new Settings();
  private static final Map<Project, Settings> ourProjectSettings = new ConcurrentHashMap<>();

  private CodeStyle() {
  }

  public static Settings getSettings(Project project) {
    return project == null ? ourDefault : ourProjectSettings.computeIfAbsent(project, p -> new Settings());
  }

  /** The code style settings the callers read (tab size, indent size, tabs or spaces). */
  public static final class Settings {
    private final Map<String, Integer> myTabSizes = new ConcurrentHashMap<>();
    private final Map<String, Boolean> myUseTabs = new ConcurrentHashMap<>();
    private int myDefaultTabSize = 4;

    private static String key(FileType fileType) {
      return fileType == null ? "" : fileType.getName();
    }

    public int getTabSize(FileType fileType) {
      return myTabSizes.getOrDefault(key(fileType), myDefaultTabSize);
    }

    public boolean useTabCharacter(FileType fileType) {
      return myUseTabs.getOrDefault(key(fileType), false);
    }

    public void setTabSize(FileType fileType, int size) {
      if (fileType == null) myDefaultTabSize = size;
      else myTabSizes.put(key(fileType), size);
    }

    public void setUseTabCharacter(FileType fileType, boolean useTabs) {
      myUseTabs.put(key(fileType), useTabs);
    }
  }
}
