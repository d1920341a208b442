// Stand-in for the IntelliJ Platform: UIUtil, look-and-feel colours and fonts and component-tree helpers, written from the plug-in's call sites.
package com.intellij.util.ui;

import com.intellij.ui.JBColor;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;

public final class UIUtil {
    private UIUtil() {}

    public enum FontSize { NORMAL, SMALL, MINI }

    private static Color color(String key, Color fallback) {
        Color c = UIManager.getColor(key);
        return c != null ? c : fallback;
    }

    public static Color getPanelBackground() {
        return color("Panel.background", new JBColor(0xF7F8FA, 0x2B2D30));
    }

    public static Color getLabelForeground() {
        return color("Label.foreground", new JBColor(0x000000, 0xDFE1E5));
    }

    public static Color getInactiveTextColor() {
        return color("Component.infoForeground", new JBColor(0x818594, 0x6F737A));
    }

    public static Color getTextFieldBackground() {
        return color("TextField.background", new JBColor(0xFFFFFF, 0x1E1F22));
    }

    public static Color getListSelectionBackground(boolean focused) {
        return focused ? color("List.selectionBackground", new JBColor(0xD5E1FF, 0x2E436E))
                       : color("List.selectionInactiveBackground", new JBColor(0xDFE1E5, 0x43454A));
    }

    public static Font getLabelFont() {
        return JBUI.Fonts.label();
    }

    public static float getFontSize(FontSize size) {
        float base = getLabelFont().getSize2D();
        switch (size) {
            case SMALL: return Math.max(1f, base - JBUI.scale(2f));
            case MINI: return Math.max(1f, base - JBUI.scale(4f));
            default: return base;
        }
    }

    public static Font getFont(FontSize size, Font base) {
        Font f = base != null ? base : getLabelFont();
        return f.deriveFont(getFontSize(size));
    }

    /** The given font when it can show every character of the text, otherwise a logical font that can. */
    public static Font getFontWithFallbackIfNeeded(Font font, String text) {
        if (font == null) return getLabelFont();
        if (text == null || font.canDisplayUpTo(text) == -1) return font;
        return new Font(Font.DIALOG, font.getStyle(), font.getSize());
    }

    public static boolean isDescendingFrom(Component a, Component b) {
        if (a == null || b == null) return false;
        return a == b || SwingUtilities.isDescendingFrom(a, b);
    }

    public static <T extends JComponent> T findComponentOfType(JComponent parent, Class<T> cls) {
        if (parent == null) return null;
        if (cls.isInstance(parent)) return cls.cast(parent);
        for (Component c : parent.getComponents()) {
            if (c instanceof JComponent) {
                T found = findComponentOfType((JComponent) c, cls);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static void setForegroundRecursively(Component component, Color color) {
        if (component == null) return;
        component.setForeground(color);
        if (component instanceof Container) {
            for (Component c : ((Container) component).getComponents()) setForegroundRecursively(c, color);
        }
    }

    public static void setBackgroundRecursively(Component component, Color color) {
        if (component == null) return;
        component.setBackground(color);
        if (component instanceof Container) {
            for (Component c : ((Container) component).getComponents()) setBackgroundRecursively(c, color);
        }
    }
}
