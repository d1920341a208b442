// Stand-in for the IntelliJ Platform: SystemInfoRt (OS facts from system properties), written from the plug-in's call sites.
package com.intellij.openapi.util;

import java.util.Locale;

public final class SystemInfoRt {
    public static final String OS_NAME = System.getProperty("os.name");
    public static final String OS_VERSION = System.getProperty("os.version", "").toLowerCase(Locale.ENGLISH);
    private static final String lower = OS_NAME.toLowerCase(Locale.ENGLISH);
    public static final boolean isWindows = lower.startsWith("windows");
    public static final boolean isMac = lower.startsWith("mac");
    public static final boolean isLinux = lower.startsWith("linux");
    public static final boolean isFreeBSD = lower.startsWith("freebsd");
    public static final boolean isUnix = !isWindows;
    public static final boolean isFileSystemCaseSensitive = !isWindows && !isMac;

    private SystemInfoRt() {
    }
}
