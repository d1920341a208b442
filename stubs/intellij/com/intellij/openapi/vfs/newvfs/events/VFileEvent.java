// Stand-in for the IntelliJ Platform: the base of VFS change events, written from the plug-in's call sites.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileSystem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class VFileEvent {
    private final Object requestor;
    private final boolean fromRefresh;

    protected VFileEvent(Object requestor, boolean isFromRefresh) {
        this.requestor = requestor;
        this.fromRefresh = isFromRefresh;
    }

    public boolean isFromRefresh() {
        return fromRefresh;
    }

    public Object getRequestor() {
        return requestor;
    }

    public abstract String getPath();

    public abstract VirtualFile getFile();

    /**
     * When getFile() gives null, this stub falls back to the local file system, while the
     * platform's create event reports its parent's file system instead.
     */
    public VirtualFileSystem getFileSystem() {
        VirtualFile file = getFile();
        return file != null ? file.getFileSystem() : com.intellij.openapi.vfs.LocalFileSystem.getInstance();
    }

    public boolean isValid() {
        VirtualFile file = getFile();
        return file != null && file.isValid();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getPath() + "]";
    }
}
