// Stand-in for the IntelliJ Platform: the text console of run and build tabs, written from the plug-in's call sites.
package com.intellij.execution.impl;

import com.intellij.execution.ui.ConsoleView;
import com.intellij.openapi.project.Project;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import java.awt.BorderLayout;

public class ConsoleViewImpl extends JPanel implements ConsoleView {
    private final Project project;
    private final StringBuffer text = new StringBuffer();
    private final JTextArea area = new JTextArea();

    /**
     * The viewer flag is ignored and the text area is always read-only; in IntelliJ a false flag
     * lets the user type input for the process.
     */
    public ConsoleViewImpl(Project project, boolean viewer) {
        super(new BorderLayout());
        this.project = project;
        area.setEditable(false);
        add(new JScrollPane(area), BorderLayout.CENTER);
    }

    public Project getProject() { return project; }

    /** All text printed so far. */
    public String getText() { return text.toString(); }

    @Override
    public void print(String s) {
        if (s == null) return;
        text.append(s);
        SwingUtilities.invokeLater(() -> area.append(s));
    }

    @Override
    public void clear() {
        text.setLength(0);
        SwingUtilities.invokeLater(() -> area.setText(""));
    }

    @Override
    public JComponent getComponent() { return this; }

    @Override
    public void dispose() {}
}
