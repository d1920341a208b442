// Stand-in for the IntelliJ Platform: language data keys, written from the plug-in's call sites.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.vfs.VirtualFile;

public class LangDataKeys extends PlatformDataKeys {
  // Re-declared so that Kotlin callers can reach them through this class name too.
  public static final DataKey<VirtualFile> VIRTUAL_FILE = CommonDataKeys.VIRTUAL_FILE;
  public static final DataKey<VirtualFile[]> VIRTUAL_FILE_ARRAY = CommonDataKeys.VIRTUAL_FILE_ARRAY;
}
