// Stand-in for the IntelliJ Platform: AnimatedIcon, a spinning progress icon, written from the plug-in's call sites.
package com.intellij.ui;

import javax.swing.Icon;
import javax.swing.Timer;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This stub paints its spinner as eight fading strokes with Java 2D, whereas the platform's
 * AnimatedIcon.Default steps through prepared icon frames.
 */
public class AnimatedIcon implements Icon {
    private static final int SIZE = 16;
    private static final int FRAMES = 8;
    private static final int DELAY = 125;

    private final List<WeakReference<Component>> painted = new ArrayList<>();
    private Timer timer;

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int frame = (int) ((System.currentTimeMillis() / DELAY) % FRAMES);
            Color base = c != null && c.getForeground() != null ? c.getForeground() : Color.GRAY;
            g2.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            double cx = x + SIZE / 2.0, cy = y + SIZE / 2.0;
            for (int i = 0; i < FRAMES; i++) {
                int age = (frame - i + FRAMES) % FRAMES;
                int alpha = 255 - age * (200 / FRAMES);
                g2.setColor(new Color(base.getRed(), base.getGreen(), base.getBlue(), Math.max(40, alpha)));
                double angle = 2 * Math.PI * i / FRAMES;
                double sin = Math.sin(angle), cos = Math.cos(angle);
                g2.drawLine((int) Math.round(cx + 3 * cos), (int) Math.round(cy + 3 * sin),
                        (int) Math.round(cx + 6.5 * cos), (int) Math.round(cy + 6.5 * sin));
            }
        } finally {
            g2.dispose();
        }
        if (c != null) remember(c);
    }

    private synchronized void remember(Component c) {
        for (WeakReference<Component> ref : painted) {
            if (ref.get() == c) return;
        }
        painted.add(new WeakReference<>(c));
        if (timer == null) {
            timer = new Timer(DELAY, e -> tick());
            timer.start();
        }
    }

    private synchronized void tick() {
        Iterator<WeakReference<Component>> it = painted.iterator();
        while (it.hasNext()) {
            Component c = it.next().get();
            if (c == null || !c.isShowing()) {
                it.remove();
            } else {
                c.repaint();
            }
        }
        if (painted.isEmpty() && timer != null) {
            timer.stop();
            timer = null;
        }
    }

    @Override public int getIconWidth() { return SIZE; }
    @Override public int getIconHeight() { return SIZE; }

    /** The default progress spinner. */
    public static class Default extends AnimatedIcon {
        public Default() {}
    }
}
