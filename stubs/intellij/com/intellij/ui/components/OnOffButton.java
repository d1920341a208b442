// Stand-in for the IntelliJ Platform: OnOffButton, a toggle drawn as an on/off switch, written from the plug-in's call sites.
package com.intellij.ui.components;

import com.intellij.ui.JBColor;

import javax.swing.JToggleButton;
import javax.swing.UIManager;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

public class OnOffButton extends JToggleButton {
    private String onText = "ON";
    private String offText = "OFF";

    public OnOffButton() {
        setBorderPainted(false);
        setFocusPainted(false);
        setContentAreaFilled(false);
        setOpaque(false);
    }

    @Override
    public Dimension getPreferredSize() {
        if (isPreferredSizeSet()) return super.getPreferredSize();
        return new Dimension(46, 22);
    }

    private static Color color(String key, Color fallback) {
        Color c = UIManager.getColor(key);
        return c != null ? c : fallback;
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int w = getWidth() - 1, h = getHeight() - 1;
            boolean on = isSelected();
            Color bg = on ? color("ToggleButton.onBackground", new JBColor(0x208A3C, 0x57965C))
                          : color("ToggleButton.offBackground", new JBColor(0xEBECF0, 0x4E5157));
            Color fg = on ? color("ToggleButton.onForeground", Color.WHITE)
                          : color("ToggleButton.offForeground", new JBColor(0x6C707E, 0x9DA0A8));
            g2.setColor(bg);
            g2.fillRoundRect(0, 0, w, h, h, h);
            int knob = h - 4;
            int kx = on ? w - knob - 2 : 2;
            g2.setColor(Color.WHITE);
            g2.fillOval(kx, 2, knob, knob);
            g2.setColor(fg);
            g2.setFont(getFont());
            String text = on ? onText : offText;
            java.awt.FontMetrics fm = g2.getFontMetrics();
            int tx = on ? 4 : w - fm.stringWidth(text) - 4;
            g2.drawString(text, tx, (h + fm.getAscent() - fm.getDescent()) / 2 + 1);
        } finally {
            g2.dispose();
        }
    }
}
