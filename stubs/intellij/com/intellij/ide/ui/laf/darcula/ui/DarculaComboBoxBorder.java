// Stand-in for the IntelliJ Platform: DarculaComboBoxBorder, the rounded outline of a Darcula combo box, written from the plug-in's call sites.
package com.intellij.ide.ui.laf.darcula.ui;

import com.intellij.ide.ui.laf.darcula.DarculaUIUtil;

import javax.swing.border.Border;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

public class DarculaComboBoxBorder implements Border {
    public DarculaComboBoxBorder() {}

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(DarculaUIUtil.getOutlineColor(c.isEnabled(), c.hasFocus()));
            g2.drawRoundRect(x, y, width - 1, height - 1, 6, 6);
        } finally {
            g2.dispose();
        }
    }

    @Override
    public Insets getBorderInsets(Component c) {
        return new Insets(3, 6, 3, 6);
    }

    @Override
    public boolean isBorderOpaque() {
        return false;
    }
}
