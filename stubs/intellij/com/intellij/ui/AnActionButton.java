// Stand-in for the IntelliJ Platform: AnActionButton, the toolbar button handed to ToolbarDecorator callbacks, written from the plug-in's call sites.
package com.intellij.ui;

import javax.swing.JComponent;

public class AnActionButton {
    private final JComponent contextComponent;

    public AnActionButton(JComponent contextComponent) {
        this.contextComponent = contextComponent;
    }

    public JComponent getContextComponent() {
        return contextComponent;
    }
}
