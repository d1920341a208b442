// Stand-in for the JetBrains Runtime API entry point (com.jetbrains.JBR), written from the plug-in's call sites.
package com.jetbrains;

public final class JBR {
    private JBR() {}

    /** This stand-in runs on a plain JDK, which has no JetBrains accessible announcer. */
    public static boolean isAccessibleAnnouncerSupported() {
        return false;
    }

    public static boolean isAvailable() {
        return false;
    }
}
