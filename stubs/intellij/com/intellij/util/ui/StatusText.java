// Stand-in for the IntelliJ Platform: StatusText, the grey hint painted over an empty component, written from the plug-in's call sites.
package com.intellij.util.ui;

import javax.swing.JComponent;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

/**
 * Holds one plain string, while the IntelliJ StatusText is abstract, decides visibility through
 * isStatusVisible and can show several styled, clickable fragments.
 */
public class StatusText {
    private final JComponent owner;
    private String text = "";

    public StatusText(JComponent owner) {
        this.owner = owner;
    }

    public StatusText() {
        this(null);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        if (owner != null) owner.repaint();
    }

    public void clear() {
        setText("");
    }

    public boolean isEmpty() {
        return text.isEmpty();
    }

    /** Paints the hint at the component's top left content corner (text components) or centre (others). */
    public void paint(JComponent component, Graphics g) {
        if (text.isEmpty()) return;
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2.setFont(component.getFont());
            Color c = UIUtil.getInactiveTextColor();
            g2.setColor(c);
            FontMetrics fm = g2.getFontMetrics();
            Insets in = component.getInsets();
            int x, y;
            if (component instanceof javax.swing.text.JTextComponent) {
                Insets margin = ((javax.swing.text.JTextComponent) component).getMargin();
                x = in.left + (margin != null ? margin.left : 0);
                int h = component.getHeight() - in.top - in.bottom;
                y = in.top + (h - fm.getHeight()) / 2 + fm.getAscent();
                if (component instanceof javax.swing.JTextArea) y = in.top + fm.getAscent();
            } else {
                x = (component.getWidth() - fm.stringWidth(text)) / 2;
                y = Math.min(component.getHeight() / 2, 40) + fm.getAscent();
            }
            g2.drawString(text, x, y);
        } finally {
            g2.dispose();
        }
    }
}
