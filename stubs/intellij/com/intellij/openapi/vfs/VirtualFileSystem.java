// Stand-in for the IntelliJ Platform: a virtual file system (files by path under a protocol), written from the plug-in's call sites.
package com.intellij.openapi.vfs;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class VirtualFileSystem {
    public abstract String getProtocol();

    public abstract VirtualFile findFileByPath(String path);

    public VirtualFile refreshAndFindFileByPath(String path) {
        return findFileByPath(path);
    }

    public void refresh(boolean asynchronous) {
    }

    public boolean isReadOnly() {
        return false;
    }
}
