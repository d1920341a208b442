// Stand-in for the IntelliJ Platform: AnActionButtonRunnable, the callback of a ToolbarDecorator button, written from the plug-in's call sites.
package com.intellij.ui;

@FunctionalInterface
public interface AnActionButtonRunnable {
    void run(AnActionButton button);
}
