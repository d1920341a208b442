// Stand-in for the IntelliJ Platform: the font styles of an editor scheme, written from the plug-in's call sites.
package com.intellij.openapi.editor.colors;

import java.awt.Font;

public enum EditorFontType {
    PLAIN, BOLD, ITALIC, BOLD_ITALIC;

    public int getStyle() {
        switch (this) {
            case BOLD: return Font.BOLD;
            case ITALIC: return Font.ITALIC;
            case BOLD_ITALIC: return Font.BOLD | Font.ITALIC;
            default: return Font.PLAIN;
        }
    }
}
