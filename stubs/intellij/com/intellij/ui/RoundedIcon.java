// Stand-in for the IntelliJ Platform: RoundedIcon, an image painted with rounded corners, written from the plug-in's call sites.
package com.intellij.ui;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;

public class RoundedIcon implements Icon {
    private final Image image;
    private final double arcRatio;
    private final int width;
    private final int height;

    public RoundedIcon(Image image, double arcRatio) {
        ImageIcon loaded = new ImageIcon(image); // waits for scaled instances to load
        this.image = loaded.getImage();
        this.arcRatio = arcRatio;
        this.width = Math.max(0, loaded.getIconWidth());
        this.height = Math.max(0, loaded.getIconHeight());
    }

    public RoundedIcon(Icon icon, double arcRatio) {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(
                Math.max(1, icon.getIconWidth()), Math.max(1, icon.getIconHeight()), java.awt.image.BufferedImage.TYPE_INT_ARGB);
        Graphics g = img.createGraphics();
        icon.paintIcon(null, g, 0, 0);
        g.dispose();
        this.image = img;
        this.arcRatio = arcRatio;
        this.width = icon.getIconWidth();
        this.height = icon.getIconHeight();
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            double arc = Math.min(width, height) * Math.max(0.0, Math.min(1.0, arcRatio));
            g2.clip(new RoundRectangle2D.Double(x, y, width, height, arc, arc));
            g2.drawImage(image, x, y, width, height, c);
        } finally {
            g2.dispose();
        }
    }

    @Override public int getIconWidth() { return width; }
    @Override public int getIconHeight() { return height; }
}
