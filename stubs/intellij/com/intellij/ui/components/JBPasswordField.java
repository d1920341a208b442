// Stand-in for the IntelliJ Platform: JBPasswordField, a JPasswordField that paints a hint while empty, written from the plug-in's call sites.
package com.intellij.ui.components;

import com.intellij.util.ui.StatusText;

import javax.swing.JPasswordField;
import java.awt.Graphics;

public class JBPasswordField extends JPasswordField {
    private final StatusText emptyText = new StatusText(this);

    public JBPasswordField() {
        super();
    }

    public StatusText getEmptyText() {
        return emptyText;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (getDocument().getLength() == 0) emptyText.paint(this, g);
    }
}
