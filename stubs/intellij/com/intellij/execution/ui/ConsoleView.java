// Stand-in for the IntelliJ Platform: a text console of a run tab, written from the plug-in's call sites.
package com.intellij.execution.ui;

public interface ConsoleView extends ExecutionConsole {
    void print(String text);

    void clear();
}
