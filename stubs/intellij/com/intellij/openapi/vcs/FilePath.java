// Stand-in for the IntelliJ Platform: a path of a file that may or may not exist, written from the plug-in's call sites.
package com.intellij.openapi.vcs;

import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;

public interface FilePath {
    String getPath();

    String getName();

    boolean isDirectory();

    File getIOFile();

    /** The file, when it exists in the local file system. */
    VirtualFile getVirtualFile();
}
