// Stand-in for the IntelliJ Platform: JBInsets, insets given in unscaled units and scaled to the UI, written from the plug-in's call sites.
package com.intellij.util.ui;

import com.intellij.ui.scale.JBUIScale;

import java.awt.Insets;
import java.awt.Rectangle;

public class JBInsets extends Insets {
    public JBInsets(int top, int left, int bottom, int right) {
        super(JBUIScale.scale(top), JBUIScale.scale(left), JBUIScale.scale(bottom), JBUIScale.scale(right));
    }

    /** Vertical and horizontal insets: {@code create(6, 3)} is 6 above and below, 3 at the sides. */
    public static JBInsets create(int topBottom, int leftRight) {
        return new JBInsets(topBottom, leftRight, topBottom, leftRight);
    }

    public static JBInsets create(Insets insets) {
        JBInsets result = new JBInsets(0, 0, 0, 0);
        result.set(insets.top, insets.left, insets.bottom, insets.right);
        return result;
    }

    public static JBInsets emptyInsets() {
        return new JBInsets(0, 0, 0, 0);
    }

    public int width() {
        return left + right;
    }

    public int height() {
        return top + bottom;
    }

    public static void removeFrom(Rectangle rectangle, Insets insets) {
        if (insets != null) {
            rectangle.x += insets.left;
            rectangle.y += insets.top;
            rectangle.width -= insets.left + insets.right;
            rectangle.height -= insets.top + insets.bottom;
        }
    }

}
