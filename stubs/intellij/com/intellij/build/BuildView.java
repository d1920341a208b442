// Stand-in for the IntelliJ Platform: the view of one build in the Build tool window, written from the plug-in's call sites.
package com.intellij.build;

import com.intellij.execution.ui.ExecutionConsole;

import javax.swing.JPanel;
import java.awt.BorderLayout;

public class BuildView extends JPanel {
    private final ExecutionConsole consoleView;

    public BuildView(ExecutionConsole consoleView) {
        super(new BorderLayout());
        this.consoleView = consoleView;
        if (consoleView != null) add(consoleView.getComponent(), BorderLayout.CENTER);
    }

    public ExecutionConsole getConsoleView() { return consoleView; }
}
