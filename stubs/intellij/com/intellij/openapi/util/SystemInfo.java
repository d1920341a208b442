// Stand-in for the IntelliJ Platform: SystemInfo, written from the plug-in's call sites.
package com.intellij.openapi.util;

public final class SystemInfo {
    public static final String OS_NAME = SystemInfoRt.OS_NAME;
    public static final String OS_VERSION = SystemInfoRt.OS_VERSION;
    public static final String OS_ARCH = System.getProperty("os.arch");
    public static final String JAVA_VERSION = System.getProperty("java.version");
    public static final boolean isWindows = SystemInfoRt.isWindows;
    public static final boolean isMac = SystemInfoRt.isMac;
    public static final boolean isLinux = SystemInfoRt.isLinux;
    public static final boolean isUnix = SystemInfoRt.isUnix;
    public static final boolean isFreeBSD = SystemInfoRt.isFreeBSD;

    private SystemInfo() {
    }
}
