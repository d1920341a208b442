// Stand-in for the IntelliJ Platform: the color keys of editors, written from the plug-in's call sites.
package com.intellij.openapi.editor.colors;

import java.awt.Color;

public interface EditorColors {
    ColorKey SELECTION_BACKGROUND_COLOR = ColorKey.createColorKey("SELECTION_BACKGROUND", new Color(0x214283));
    ColorKey SELECTION_FOREGROUND_COLOR = ColorKey.createColorKey("SELECTION_FOREGROUND", null);
    ColorKey READONLY_BACKGROUND_COLOR = ColorKey.createColorKey("READONLY_BACKGROUND", null);
    ColorKey CARET_ROW_COLOR = ColorKey.createColorKey("CARET_ROW_COLOR", null);
    ColorKey LINE_NUMBERS_COLOR = ColorKey.createColorKey("LINE_NUMBERS_COLOR", new Color(0x999999));
    ColorKey GUTTER_BACKGROUND = ColorKey.createColorKey("GUTTER_BACKGROUND", null);
}
