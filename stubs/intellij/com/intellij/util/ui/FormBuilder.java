// Stand-in for the IntelliJ Platform: FormBuilder, a two-column form (labels and components) built row by row, written from the plug-in's call sites.
package com.intellij.util.ui;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

public class FormBuilder {
    private final JPanel panel = new JPanel(new GridBagLayout());
    private int row = 0;
    private int formLeftIndent = 0;
    private int vertical = 4;
    private int horizontal = 10;

    public static FormBuilder createFormBuilder() {
        return new FormBuilder();
    }

    public FormBuilder setFormLeftIndent(int indent) {
        formLeftIndent = indent;
        return this;
    }

    private GridBagConstraints constraints(int x, int width, int topInset, int leftInset) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = x;
        c.gridy = row;
        c.gridwidth = width;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = x == 0 && width == 1 ? 0 : 1;
        c.insets = new Insets(row == 0 ? 0 : topInset, leftInset, 0, 0);
        return c;
    }

    public FormBuilder addComponent(JComponent component) {
        return addComponent(component, JBUI.scale(vertical));
    }

    public FormBuilder addComponent(JComponent component, int topInset) {
        panel.add(component, constraints(0, 2, topInset, formLeftIndent));
        row++;
        return this;
    }

    public FormBuilder addLabeledComponent(JComponent label, JComponent component) {
        return addLabeledComponent(label, component, JBUI.scale(vertical));
    }

    public FormBuilder addLabeledComponent(JComponent label, JComponent component, int topInset) {
        if (label != null) {
            GridBagConstraints lc = constraints(0, 1, topInset, formLeftIndent);
            lc.fill = GridBagConstraints.NONE;
            panel.add(label, lc);
            if (label instanceof JLabel && ((JLabel) label).getLabelFor() == null) ((JLabel) label).setLabelFor(component);
            panel.add(component, constraints(1, 1, topInset, JBUI.scale(horizontal)));
        } else {
            panel.add(component, constraints(0, 2, topInset, formLeftIndent));
        }
        row++;
        return this;
    }

    public FormBuilder addLabeledComponent(String labelText, JComponent component) {
        return addLabeledComponent(labelText == null ? null : new JLabel(labelText), component);
    }

    public FormBuilder addComponentToRightColumn(JComponent component) {
        return addComponentToRightColumn(component, JBUI.scale(vertical));
    }

    public FormBuilder addComponentToRightColumn(JComponent component, int topInset) {
        panel.add(component, constraints(1, 1, topInset, JBUI.scale(horizontal)));
        row++;
        return this;
    }

    public FormBuilder addComponentFillVertically(JComponent component, int topInset) {
        GridBagConstraints c = constraints(0, 2, topInset, formLeftIndent);
        c.fill = GridBagConstraints.BOTH;
        c.weighty = 1;
        panel.add(component, c);
        row++;
        return this;
    }

    public JPanel getPanel() {
        return panel;
    }
}
