// Stand-in for the IntelliJ Platform: BorderLayoutPanel, a JPanel with BorderLayout and fluent add methods, written from the plug-in's call sites.
package com.intellij.util.ui.components;

import javax.swing.JPanel;
import javax.swing.border.Border;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;

public class BorderLayoutPanel extends JPanel {
    public BorderLayoutPanel() {
        this(0, 0);
    }

    public BorderLayoutPanel(int hgap, int vgap) {
        super(new BorderLayout(hgap, vgap));
    }

    public BorderLayoutPanel addToCenter(Component component) {
        add(component, BorderLayout.CENTER);
        return this;
    }

    public BorderLayoutPanel addToTop(Component component) {
        add(component, BorderLayout.NORTH);
        return this;
    }

    public BorderLayoutPanel withBorder(Border border) {
        setBorder(border);
        return this;
    }

}
