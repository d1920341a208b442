// Stand-in for the IntelliJ Platform: AnActionButtonUpdater, decides whether a ToolbarDecorator button is enabled, written from the plug-in's call sites.
package com.intellij.ui;

import com.intellij.openapi.actionSystem.AnActionEvent;

@FunctionalInterface
public interface AnActionButtonUpdater {
    boolean isEnabled(AnActionEvent e);
}
