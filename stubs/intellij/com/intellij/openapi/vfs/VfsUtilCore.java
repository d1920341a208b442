// Stand-in for the IntelliJ Platform: helpers over virtual files, written from the plug-in's call sites.
package com.intellij.openapi.vfs;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.IOException;

/**
 * Compares path strings only; the platform also answers false when the two files belong to
 * different file systems.
 */
public class VfsUtilCore {
    public static String getRelativePath(VirtualFile file, VirtualFile ancestor) {
        return getRelativePath(file, ancestor, '/');
    }

    public static String getRelativePath(VirtualFile file, VirtualFile ancestor, char separator) {
        String filePath = file.getPath();
        String ancestorPath = ancestor.getPath();
        if (filePath.equals(ancestorPath)) return "";
        String prefix = ancestorPath.endsWith("/") ? ancestorPath : ancestorPath + "/";
        if (!filePath.startsWith(prefix)) return null;
        return filePath.substring(prefix.length()).replace('/', separator);
    }

    public static boolean isAncestor(VirtualFile ancestor, VirtualFile file, boolean strict) {
        String a = ancestor.getPath();
        String f = file.getPath();
        if (f.equals(a)) return !strict;
        return f.startsWith(a.endsWith("/") ? a : a + "/");
    }

    public static String loadText(VirtualFile file) throws IOException {
        return new String(file.contentsToByteArray(), file.getCharset());
    }

}
