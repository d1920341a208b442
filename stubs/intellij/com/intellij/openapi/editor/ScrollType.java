// Stand-in for the IntelliJ Platform: how an editor scrolls to a position, written from the plug-in's call sites.
package com.intellij.openapi.editor;

public enum ScrollType {
    RELATIVE, CENTER, MAKE_VISIBLE, CENTER_UP, CENTER_DOWN
}
