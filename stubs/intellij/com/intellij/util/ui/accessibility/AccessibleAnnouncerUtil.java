// Stand-in for the IntelliJ Platform: AccessibleAnnouncerUtil, sends a message to the screen reader, written from the plug-in's call sites.
package com.intellij.util.ui.accessibility;

import com.jetbrains.JBR;

import javax.accessibility.Accessible;

public final class AccessibleAnnouncerUtil {
    private AccessibleAnnouncerUtil() {}

    /** Without a JetBrains Runtime announcer, the message is set as the accessible description so assistive tools can read it. */
    public static void announce(Accessible accessible, String message, boolean interruptCurrentOutput) {
        if (accessible == null || message == null) return;
        if (accessible.getAccessibleContext() != null) {
            accessible.getAccessibleContext().setAccessibleDescription(message);
        }
    }

    public static boolean isAnnouncingAvailable() {
        return JBR.isAccessibleAnnouncerSupported();
    }
}
