// Stand-in for the IntelliJ Platform: how finely changes are highlighted, written from the plug-in's call sites.
package com.intellij.diff.tools.util.base;

public enum HighlightPolicy {
    BY_LINE,
    BY_WORD,
    BY_WORD_SPLIT,
    BY_CHAR,
    DO_NOT_HIGHLIGHT
}
