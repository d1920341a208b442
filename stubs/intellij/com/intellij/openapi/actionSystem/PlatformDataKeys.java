// Stand-in for the IntelliJ Platform: platform data keys, written from the plug-in's call sites.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.fileEditor.FileEditor;

public class PlatformDataKeys extends PlatformCoreDataKeys {
  public static final DataKey<FileEditor> LAST_ACTIVE_FILE_EDITOR = DataKey.create("lastActiveFileEditor");
  // Re-declared so that Kotlin callers can reach them through this class name too.
  public static final DataKey<FileEditor> FILE_EDITOR = PlatformCoreDataKeys.FILE_EDITOR;
}
