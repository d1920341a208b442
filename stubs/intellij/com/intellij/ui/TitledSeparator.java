// Stand-in for the IntelliJ Platform: TitledSeparator, a bold title followed by a horizontal line, written from the plug-in's call sites.
package com.intellij.ui;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

public class TitledSeparator extends JPanel {
    private final JLabel label = new JLabel();
    private final JSeparator separator = new JSeparator();

    public TitledSeparator(String text) {
        super(new GridBagLayout());
        setOpaque(false);
        setText(text);
        label.setFont(label.getFont().deriveFont(Font.BOLD));
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.anchor = GridBagConstraints.WEST;
        add(label, c);
        c.gridx = 1;
        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0, 8, 0, 0);
        add(separator, c);
    }

    public TitledSeparator() {
        this("");
    }

    public String getText() {
        return label.getText();
    }

    public void setText(String text) {
        label.setText(text);
    }
}
