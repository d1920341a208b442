// Stand-in for the IntelliJ Platform: a local file path, written from the plug-in's call sites.
package com.intellij.openapi.vcs;

import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;

public class LocalFilePath implements FilePath {
    private final String path;
    private final boolean isDirectory;

    public LocalFilePath(String path, boolean isDirectory) {
        String p = path.replace('\\', '/');
        while (p.length() > 1 && p.endsWith("/")) p = p.substring(0, p.length() - 1);
        this.path = p;
        this.isDirectory = isDirectory;
    }

    @Override
    public String getPath() { return path; }

    @Override
    public String getName() {
        int slash = path.lastIndexOf('/');
        return slash >= 0 ? path.substring(slash + 1) : path;
    }

    @Override
    public boolean isDirectory() { return isDirectory; }

    @Override
    public File getIOFile() { return new File(path); }

    @Override
    public VirtualFile getVirtualFile() { return LocalFileSystem.getInstance().findFileByPath(path); }

    @Override
    public boolean equals(Object o) {
        return o instanceof LocalFilePath && ((LocalFilePath) o).path.equals(path) && ((LocalFilePath) o).isDirectory == isDirectory;
    }

    @Override
    public int hashCode() { return path.hashCode(); }

    @Override
    public String toString() { return path; }
}
