// Stand-in for the IntelliJ Platform: Segment, written from the plug-in's call sites.
package com.intellij.openapi.util;

public interface Segment {
    int getStartOffset();

    int getEndOffset();
}
