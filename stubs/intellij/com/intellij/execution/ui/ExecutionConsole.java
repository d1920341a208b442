// Stand-in for the IntelliJ Platform: the console part of a run tab, written from the plug-in's call sites.
package com.intellij.execution.ui;

import com.intellij.openapi.Disposable;

import javax.swing.JComponent;

public interface ExecutionConsole extends Disposable {
    JComponent getComponent();

    default JComponent getPreferredFocusableComponent() { return getComponent(); }
}
