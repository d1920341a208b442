// Stand-in for the IntelliJ Platform: WriteCommandAction (runs the command in place, on the EDT), written from the plug-in's call sites.
package com.intellij.openapi.command;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

public abstract class WriteCommandAction {
    public static void runWriteCommandAction(Project project, Runnable runnable) {
        ApplicationManager.getApplication().invokeAndWait(runnable);
    }

    public static void runWriteCommandAction(Project project, String commandName, String groupId, Runnable runnable, Object... files) {
        ApplicationManager.getApplication().invokeAndWait(runnable);
    }
}
