// Stand-in for the IntelliJ Platform: the per-project terminal settings, written from the plug-in's call sites.
package org.jetbrains.plugins.terminal;

import com.intellij.openapi.project.Project;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class TerminalProjectOptionsProvider {
    private static final Map<Project, TerminalProjectOptionsProvider> INSTANCES = Collections.synchronizedMap(new WeakHashMap<>());

    private volatile String shellPath;

    public static TerminalProjectOptionsProvider getInstance(Project project) {
        return INSTANCES.computeIfAbsent(project, p -> new TerminalProjectOptionsProvider());
    }

    /** The project's shell, falling back to the application setting. */
    public String getShellPath() {
        String s = shellPath;
        return s != null && !s.isBlank() ? s : TerminalOptionsProvider.getInstance().getShellPath();
    }

    public void setShellPath(String shellPath) { this.shellPath = shellPath; }
}
