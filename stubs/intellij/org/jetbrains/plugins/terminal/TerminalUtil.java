// Stand-in for the IntelliJ Platform: terminal helpers, written from the plug-in's call sites.
package org.jetbrains.plugins.terminal;

public final class TerminalUtil {
    private TerminalUtil() {}

    /** True while a command sent to the shell has not finished. */
    public static boolean hasRunningCommands(ShellTerminalWidget.ProcessTtyConnector connector) {
        return connector != null && connector.hasRunningCommands();
    }
}
