// Stand-in for the IntelliJ Platform: JBTextField, a JTextField that paints a hint while empty, written from the plug-in's call sites.
package com.intellij.ui.components;

import com.intellij.util.ui.StatusText;

import javax.swing.JTextField;
import java.awt.Graphics;

public class JBTextField extends JTextField {
    private final StatusText emptyText = new StatusText(this);

    public JBTextField() {
        super();
    }

    public JBTextField(int columns) {
        super(columns);
    }

    public JBTextField(String text) {
        super(text);
    }

    public JBTextField(String text, int columns) {
        super(text, columns);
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
