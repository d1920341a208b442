// Stand-in for the IntelliJ Platform: JBUI, scaled sizes, insets, borders, fonts and theme colours, written from the plug-in's call sites.
package com.intellij.util.ui;

import com.intellij.ui.JBColor;
import com.intellij.ui.scale.JBUIScale;

import javax.swing.BorderFactory;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import java.awt.Color;
import java.awt.Font;

public final class JBUI {
    private JBUI() {}

    public static int scale(int i) {
        return JBUIScale.scale(i);
    }

    public static float scale(float f) {
        return JBUIScale.scale(f);
    }

    public static float scaleFontSize(float fontSize) {
        return JBUIScale.scaleFontSize(fontSize);
    }

    public static JBDimension size(int width, int height) {
        return new JBDimension(width, height);
    }

    public static JBDimension emptySize() {
        return new JBDimension(0, 0);
    }

    public static JBInsets insets(int top, int left, int bottom, int right) {
        return new JBInsets(top, left, bottom, right);
    }

    public static JBInsets insets(int topBottom, int leftRight) {
        return new JBInsets(topBottom, leftRight, topBottom, leftRight);
    }

    public static JBInsets insets(int all) {
        return new JBInsets(all, all, all, all);
    }

    public static JBInsets insetsTop(int t) { return new JBInsets(t, 0, 0, 0); }
    public static JBInsets insetsBottom(int b) { return new JBInsets(0, 0, b, 0); }

    public static JBInsets emptyInsets() {
        return new JBInsets(0, 0, 0, 0);
    }

    private static Color color(String key, Color fallback) {
        Color c = UIManager.getColor(key);
        return c != null ? c : fallback;
    }

    public static final class Borders {
        private Borders() {}

        public static Border empty() {
            return new EmptyBorder(0, 0, 0, 0);
        }

        public static Border empty(int all) {
            return empty(all, all, all, all);
        }

        public static Border empty(int topBottom, int leftRight) {
            return empty(topBottom, leftRight, topBottom, leftRight);
        }

        public static Border empty(int top, int left, int bottom, int right) {
            return new EmptyBorder(scale(top), scale(left), scale(bottom), scale(right));
        }

        public static Border emptyTop(int offset) { return empty(offset, 0, 0, 0); }
        public static Border emptyLeft(int offset) { return empty(0, offset, 0, 0); }
        public static Border emptyBottom(int offset) { return empty(0, 0, offset, 0); }
        public static Border emptyRight(int offset) { return empty(0, 0, 0, offset); }

        public static Border customLine(Color color, int top, int left, int bottom, int right) {
            return new MatteBorder(scale(top), scale(left), scale(bottom), scale(right), color);
        }

        public static Border customLine(Color color, int thickness) {
            return customLine(color, thickness, thickness, thickness, thickness);
        }

        public static Border customLine(Color color) {
            return customLine(color, 1);
        }

        public static Border compound(Border outside, Border inside) {
            return new CompoundBorder(outside, inside);
        }

        public static Border compound(Border outside, Border... inside) {
            Border result = outside;
            for (Border b : inside) result = new CompoundBorder(result, b);
            return result;
        }
    }

    public static final class Fonts {
        private Fonts() {}

        public static JBFont label() {
            Font f = UIManager.getFont("Label.font");
            if (f == null) f = new Font(Font.DIALOG, Font.PLAIN, scale(13));
            return JBFont.create(f);
        }

        public static JBFont label(float size) {
            return JBFont.create(label().deriveFont(scale(size)));
        }

        public static JBFont smallFont() {
            return JBFont.create(label().deriveFont(Math.max(1f, label().getSize2D() - scale(2f))));
        }

        public static JBFont create(String fontFamily, int size) {
            return JBFont.create(new Font(fontFamily, Font.PLAIN, scale(size)));
        }
    }

    public static final class CurrentTheme {
        private CurrentTheme() {}

        public static final class Link {
            private Link() {}

            public static final class Foreground {
                private Foreground() {}

                public static final Color ENABLED = JBColor.namedColor("Link.activeForeground", new JBColor(0x2470B3, 0x589DF6));
                public static final Color HOVERED = JBColor.namedColor("Link.hoverForeground", new JBColor(0x2470B3, 0x589DF6));
            }
        }

        public static final class Focus {
            private Focus() {}

            public static Color focusColor() {
                return color("Component.focusColor", new JBColor(0x3574F0, 0x3574F0));
            }
        }

        public static final class Banner {
            private Banner() {}

            public static final Color INFO_BACKGROUND = JBColor.namedColor("Banner.infoBackground", new JBColor(0xF5F8FE, 0x25324D));
            public static final Color INFO_BORDER_COLOR = JBColor.namedColor("Banner.infoBorderColor", new JBColor(0xC2D6FC, 0x35538F));
            public static final Color WARNING_BACKGROUND = JBColor.namedColor("Banner.warningBackground", new JBColor(0xFFFAEB, 0x3D3223));
            public static final Color WARNING_BORDER_COLOR = JBColor.namedColor("Banner.warningBorderColor", new JBColor(0xFED277, 0x5E4D33));
        }

        public static final class List {
            private List() {}

            public static final class Hover {
                private Hover() {}

                /**
                 * The focused flag is ignored in this stub, while the IntelliJ method gives a
                 * separate hover colour when the list is not focused.
                 */
                public static Color background(boolean focused) {
                    return color("List.hoverBackground", new JBColor(0xEDF3FF, 0x2E436E));
                }
            }

            public static final class Selection {
                private Selection() {}

                public static Color background(boolean focused) {
                    return focused ? color("List.selectionBackground", new JBColor(0xD5E1FF, 0x2E436E))
                                   : color("List.selectionInactiveBackground", new JBColor(0xDFE1E5, 0x43454A));
                }
            }
        }

        public static final class Label {
            private Label() {}

            public static Color disabledForeground() {
                return color("Label.disabledForeground", new JBColor(0x8C8C8C, 0x6F737A));
            }

            public static Color foreground() {
                return color("Label.foreground", new JBColor(0x000000, 0xDFE1E5));
            }
        }

        public static final class StatusBar {
            private StatusBar() {}

            public static final Color BORDER_COLOR = JBColor.namedColor("StatusBar.borderColor", new JBColor(0xEBECF0, 0x1E1F22));
        }

        public static final class ActionButton {
            private ActionButton() {}

            public static Color hoverBackground() {
                return color("ActionButton.hoverBackground", new JBColor(0xDFE1E5, 0x43454A));
            }

            public static Color pressedBackground() {
                return color("ActionButton.pressedBackground", new JBColor(0xCFD1D6, 0x4E5157));
            }
        }
    }
}
