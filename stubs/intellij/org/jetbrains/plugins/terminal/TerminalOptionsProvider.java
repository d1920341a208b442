// Stand-in for the IntelliJ Platform: the application-wide terminal settings, written from the plug-in's call sites.
package org.jetbrains.plugins.terminal;

import java.io.File;

public class TerminalOptionsProvider {
    private static final TerminalOptionsProvider INSTANCE = new TerminalOptionsProvider();

    private volatile String shellPath;

    public static TerminalOptionsProvider getInstance() { return INSTANCE; }

    /** The configured shell, else $SHELL, else /bin/bash or /bin/sh (cmd.exe on Windows). */
    public String getShellPath() {
        String configured = shellPath;
        if (configured != null && !configured.isBlank()) return configured;
        if (System.getProperty("os.name", "").toLowerCase().startsWith("windows")) return "cmd.exe";
        String env = System.getenv("SHELL");
        if (env != null && !env.isBlank() && new File(env).canExecute()) return env;
        return new File("/bin/bash").canExecute() ? "/bin/bash" : "/bin/sh";
    }

    public void setShellPath(String shellPath) { this.shellPath = shellPath; }
}
