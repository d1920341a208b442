// Stand-in for the IntelliJ Platform: NioPathUtil, written from the plug-in's call sites.
package com.intellij.openapi.util.io;

import java.nio.file.Path;

public final class NioPathUtil {
    private NioPathUtil() {
    }

    public static String toCanonicalPath(Path path) {
        return FileUtil.toSystemIndependentName(path.toAbsolutePath().normalize().toString());
    }
}
