// Stand-in for the IntelliJ Platform: whether a highlighter covers its exact range or whole lines, written from the plug-in's call sites.
package com.intellij.openapi.editor.markup;

public enum HighlighterTargetArea {
    EXACT_RANGE, LINES_IN_RANGE
}
