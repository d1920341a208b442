package com.github.cyvotia.util;

import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

public final class FileSizeUtil {
  /**
   * Files above this size (in bytes) are not sent to the language server.
   */
  public static final long MAX_FILE_SIZE = 5L * 1024 * 1024;

  private FileSizeUtil() {
  }

  public static boolean isTooLarge(@NotNull VirtualFile file) {
    return !file.isDirectory() && file.getLength() > MAX_FILE_SIZE;
  }
}
