// Stand-in for the IntelliJ Platform: DarculaUIUtil, outline colours and border widths of the Darcula look, written from the plug-in's call sites.
package com.intellij.ide.ui.laf.darcula;

import com.intellij.ui.JBColor;
import com.intellij.ui.JBValue;

import javax.swing.UIManager;
import java.awt.Color;

public final class DarculaUIUtil {
    private DarculaUIUtil() {}

    /** Focus ring width. */
    public static final JBValue BW = new JBValue(2f);
    /** Line (border) width. */
    public static final JBValue LW = new JBValue(1f);

    public static Color getOutlineColor(boolean enabled, boolean focused) {
        if (!enabled) return color("Component.disabledBorderColor", new JBColor(0xCFD1D6, 0x4E5157));
        if (focused) return color("Component.focusedBorderColor", new JBColor(0x3574F0, 0x3574F0));
        return color("Component.borderColor", new JBColor(0xC9CCD6, 0x4E5157));
    }

    private static Color color(String key, Color fallback) {
        Color c = UIManager.getColor(key);
        return c != null ? c : fallback;
    }
}
