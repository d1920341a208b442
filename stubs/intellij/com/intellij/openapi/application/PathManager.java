// Stand-in for the IntelliJ Platform: PathManager (home/config/system/log folders under one base folder), written from the plug-in's call sites.
package com.intellij.openapi.application;

import java.io.File;

/**
 * Unlike the platform, the home, config and log getters create their folders, and home defaults to
 * .standin-ide in the user's home, not the install folder.
 */
public final class PathManager {
    private PathManager() {
    }

    private static String base() {
        String home = System.getProperty("idea.home.path");
        if (home == null || home.isEmpty()) {
            home = System.getProperty("user.home") + File.separator + ".standin-ide";
        }
        return home;
    }

    private static String dir(String property, String child) {
        String value = System.getProperty(property);
        String path = value != null && !value.isEmpty() ? value : base() + File.separator + child;
        new File(path).mkdirs();
        return path;
    }

    public static String getHomePath() {
        String home = base();
        new File(home).mkdirs();
        return home;
    }

    public static String getConfigPath() {
        return dir("idea.config.path", "config");
    }

    public static String getLogPath() {
        return dir("idea.log.path", "system" + File.separator + "log");
    }

    public static String getBinPath() {
        return getHomePath() + File.separator + "bin";
    }
}
