// Stand-in for the IntelliJ Platform: the descriptor of one tab in the Run tool window, written from the plug-in's call sites.
package com.intellij.execution.ui;

import com.intellij.execution.process.ProcessHandler;

import javax.swing.JComponent;

public class RunContentDescriptor {
    private final ExecutionConsole executionConsole;
    private final ProcessHandler processHandler;
    private final JComponent component;
    private final String displayName;

    public RunContentDescriptor(ExecutionConsole executionConsole, ProcessHandler processHandler, JComponent component, String displayName) {
        this.executionConsole = executionConsole;
        this.processHandler = processHandler;
        this.component = component;
        this.displayName = displayName;
    }

    public ExecutionConsole getExecutionConsole() { return executionConsole; }

    public ProcessHandler getProcessHandler() { return processHandler; }

    public JComponent getComponent() { return component; }

    public String getDisplayName() { return displayName; }
}
