// Stand-in for the IntelliJ Platform: RoundedLineBorder, a line border with rounded corners, written from the plug-in's call sites.
package com.intellij.ui;

import javax.swing.border.LineBorder;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;

public class RoundedLineBorder extends LineBorder {
    private final int arcSize;

    public RoundedLineBorder(Color color) {
        this(color, 1, 1);
    }

    public RoundedLineBorder(Color color, int arcSize) {
        this(color, arcSize, 1);
    }

    public RoundedLineBorder(Color color, int arcSize, int thickness) {
        super(color, thickness);
        this.arcSize = arcSize;
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(getLineColor());
            int t = getThickness();
            g2.setStroke(new BasicStroke(t));
            double off = t / 2.0;
            g2.draw(new RoundRectangle2D.Double(x + off, y + off, width - t, height - t, arcSize, arcSize));
        } finally {
            g2.dispose();
        }
    }
}
