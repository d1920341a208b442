/*
 * Rewrites the leading indentation of each line, either turning runs of tabWidth leading spaces
 * into tabs or expanding every leading tab into tabWidth spaces, and returns a new list.
 */
package com.github.cyvotia.request;

import com.intellij.openapi.util.text.StringUtil;

import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public final class EditorRequestUtil {
  private EditorRequestUtil() {
  }

  public static List<String> fixIndentation(@NotNull List<String> lines, boolean useTabIndents, int tabWidth) {
    if (useTabIndents) {
      return lines.stream().map(line -> {
        // Counts only leading spaces and divides by tabWidth, so with tabWidth 4 a line with 6
        // leading spaces becomes one tab plus 2 spaces; a tabWidth of zero throws
        // ArithmeticException.
        final int tabs = StringUtil.countChars(line, ' ', 0, true) / tabWidth;
        final int spaces = tabs * tabWidth;
        return StringUtil.repeatSymbol('\t', tabs) + line.substring(spaces);
      }).collect(Collectors.toList());
    }

    return lines.stream().map(line -> {
      // Each leading tab becomes tabWidth spaces, so two leading tabs with tabWidth 4 become 8
      // spaces.
      final int tabs = StringUtil.countChars(line, '\t', 0, true);
      final int spaces = tabs * tabWidth;
      return StringUtil.repeatSymbol(' ', spaces) + line.substring(tabs);
    }).collect(Collectors.toList());
  }
}
