// Stand-in for the IntelliJ Platform: a changed block of lines between two texts (lines and offsets, end exclusive), written from the plug-in's call sites.
package com.intellij.diff.fragments;

public interface LineFragment {
    int getStartLine1();

    int getEndLine1();

    int getStartLine2();

    int getEndLine2();

    int getStartOffset1();

    int getEndOffset1();

    int getStartOffset2();

    int getEndOffset2();
}
