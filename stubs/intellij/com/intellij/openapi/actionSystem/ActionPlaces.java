// Stand-in for the IntelliJ Platform: well-known action place names, written from the plug-in's call sites.
package com.intellij.openapi.actionSystem;

public abstract class ActionPlaces {
  public static final String UNKNOWN = "unknown";
  public static final String TOOLBAR = "toolbar";
  public static final String MAIN_MENU = "MainMenu";
  public static final String MAIN_TOOLBAR = "MainToolbar";
  public static final String EDITOR_POPUP = "EditorPopup";
  public static final String PROJECT_VIEW_POPUP = "ProjectViewPopup";
  public static final String KEYBOARD_SHORTCUT = "keyboard shortcut";
  public static final String STATUS_BAR_PLACE = "StatusBarPlace";
  public static final String NOTIFICATION = "Notification";
  public static final String POPUP = "popup";
}
