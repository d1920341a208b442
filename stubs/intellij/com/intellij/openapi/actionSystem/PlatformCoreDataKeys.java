// Stand-in for the IntelliJ Platform: core platform data keys, written from the plug-in's call sites.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.fileEditor.FileEditor;

import java.awt.Component;

public class PlatformCoreDataKeys extends CommonDataKeys {
  public static final DataKey<FileEditor> FILE_EDITOR = DataKey.create("fileEditor");
  public static final DataKey<Component> CONTEXT_COMPONENT = DataKey.create("contextComponent");
}
