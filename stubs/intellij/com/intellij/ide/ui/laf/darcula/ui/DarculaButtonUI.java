// Stand-in for the IntelliJ Platform: DarculaButtonUI, the Darcula button look; its client property key marks the default (primary) button, written from the plug-in's call sites.
package com.intellij.ide.ui.laf.darcula.ui;

import com.intellij.ui.JBColor;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicButtonUI;
import java.awt.Color;
import java.awt.Graphics;

public class DarculaButtonUI extends BasicButtonUI {
    /** Client property: Boolean.TRUE paints the button as the default one. */
    public static final String DEFAULT_STYLE_KEY = "JButton.buttonType.defaultStyle";

    private static final Color DEFAULT_BACKGROUND = new JBColor(0x3574F0, 0x3574F0);

    public static boolean isDefaultButton(JComponent c) {
        return Boolean.TRUE.equals(c.getClientProperty(DEFAULT_STYLE_KEY));
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        if (isDefaultButton(c) && c instanceof AbstractButton) {
            g.setColor(DEFAULT_BACKGROUND);
            g.fillRoundRect(0, 0, c.getWidth(), c.getHeight(), 6, 6);
            c.setForeground(Color.WHITE);
        }
        super.paint(g, c);
    }
}
