// Stand-in for the IntelliJ Platform: ActionLink, a button drawn as a hyperlink, written from the plug-in's call sites.
package com.intellij.ui.components;

import com.intellij.ui.JBColor;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public class ActionLink extends JButton {
    static final Color LINK = JBColor.namedColor("Link.activeForeground", new JBColor(0x2470B3, 0x589DF6));
    private boolean hovered = false;

    public ActionLink() {
        this("");
    }

    public ActionLink(String text) {
        super(text);
        setForeground(LINK);
        setBorder(BorderFactory.createEmptyBorder());
        setContentAreaFilled(false);
        setBorderPainted(false);
        setFocusPainted(false);
        setOpaque(false);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        setRolloverEnabled(true);
        addMouseListener(new MouseAdapter() {
            @Override public void mouseEntered(MouseEvent e) { hovered = true; repaint(); }
            @Override public void mouseExited(MouseEvent e) { hovered = false; repaint(); }
        });
    }

    public ActionLink(String text, ActionListener listener) {
        this(text);
        addActionListener(listener);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (hovered || isFocusOwner()) {
            // underline the text while hovered or focused
            java.awt.FontMetrics fm = g.getFontMetrics(getFont());
            java.awt.Rectangle r = new java.awt.Rectangle();
            java.awt.Insets in = getInsets();
            int textWidth = fm.stringWidth(getText());
            int x = getIcon() != null ? getIcon().getIconWidth() + getIconTextGap() + in.left : in.left;
            if (getHorizontalAlignment() == CENTER) x = (getWidth() - textWidth) / 2;
            int y = (getHeight() + fm.getAscent() - fm.getDescent()) / 2 + 1;
            g.setColor(getForeground());
            g.drawLine(x, y, x + textWidth, y);
        }
    }
}
