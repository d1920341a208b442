// Stand-in for the IntelliJ Platform: one side's content of a diff request, written from the plug-in's call sites.
package com.intellij.diff.contents;

import com.intellij.openapi.fileTypes.FileType;

public interface DiffContent {
    FileType getContentType();
}
