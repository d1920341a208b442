// Stand-in for the IntelliJ Platform: JBTextArea, a JTextArea that paints a hint while empty, written from the plug-in's call sites.
package com.intellij.ui.components;

import com.intellij.util.ui.StatusText;

import javax.swing.JTextArea;
import java.awt.Graphics;

public class JBTextArea extends JTextArea {
    private final StatusText emptyText = new StatusText(this);

    {
        // Subclasses written in Kotlin read the protected accessibleContext field directly, so it exists from construction.
        getAccessibleContext();
    }

    public JBTextArea() {
        super();
    }

    public JBTextArea(String text) {
        super(text);
    }

    public JBTextArea(int rows, int columns) {
        super(rows, columns);
    }

    public JBTextArea(String text, int rows, int columns) {
        super(text, rows, columns);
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
