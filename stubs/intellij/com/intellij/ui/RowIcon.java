// Stand-in for the IntelliJ Platform: RowIcon, icons painted side by side, written from the plug-in's call sites.
package com.intellij.ui;

import javax.swing.Icon;
import java.awt.Component;
import java.awt.Graphics;

public class RowIcon implements Icon {
    private final Icon[] icons;

    public RowIcon(Icon... icons) {
        this.icons = icons.clone();
    }

    public RowIcon(int count) {
        this.icons = new Icon[count];
    }

    public void setIcon(Icon icon, int index) {
        icons[index] = icon;
    }

    public Icon getIcon(int index) {
        return icons[index];
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        int h = getIconHeight();
        int cx = x;
        for (Icon icon : icons) {
            if (icon == null) continue;
            icon.paintIcon(c, g, cx, y + (h - icon.getIconHeight()) / 2);
            cx += icon.getIconWidth();
        }
    }

    @Override
    public int getIconWidth() {
        int w = 0;
        for (Icon icon : icons) if (icon != null) w += icon.getIconWidth();
        return w;
    }

    @Override
    public int getIconHeight() {
        int h = 0;
        for (Icon icon : icons) if (icon != null) h = Math.max(h, icon.getIconHeight());
        return h;
    }
}
