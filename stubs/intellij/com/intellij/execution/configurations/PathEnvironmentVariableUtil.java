// Stand-in for the IntelliJ Platform: PATH lookup of executables, written from the plug-in's call sites.
package com.intellij.execution.configurations;

import java.io.File;

public final class PathEnvironmentVariableUtil {
    private PathEnvironmentVariableUtil() {}

    /** Finds the first file named {@code fileBaseName} (with the usual Windows extensions there) on PATH. */
    public static File findExecutableInPathOnAnyOS(String fileBaseName) {
        String path = System.getenv("PATH");
        if (path == null || fileBaseName == null) return null;
        boolean windows = System.getProperty("os.name", "").toLowerCase().startsWith("windows");
        String[] exts = windows ? new String[]{"", ".exe", ".cmd", ".bat", ".com"} : new String[]{""};
        for (String dir : path.split(File.pathSeparator)) {
            if (dir.isEmpty()) continue;
            for (String ext : exts) {
                File f = new File(dir, fileBaseName + ext);
                if (f.isFile() && (windows || f.canExecute())) return f;
            }
        }
        return null;
    }
}
