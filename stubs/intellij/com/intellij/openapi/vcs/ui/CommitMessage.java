// Stand-in for the IntelliJ Platform: the commit message field of the commit tool window, written from the plug-in's call sites.
package com.intellij.openapi.vcs.ui;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import java.awt.BorderLayout;

public class CommitMessage extends JPanel {
    private final JTextArea area = new JTextArea(4, 60);

    public CommitMessage() {
        super(new BorderLayout());
        area.setLineWrap(true);
        add(new JScrollPane(area), BorderLayout.CENTER);
    }

    public void setCommitMessage(String message) { area.setText(message == null ? "" : message); }

    public String getComment() { return area.getText(); }
}
