// Stand-in for the IntelliJ Platform: a VFS event for a deleted file, written from the plug-in's call sites.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public class VFileDeleteEvent extends VFileEvent {
    private final VirtualFile file;
    private final String path;

    public VFileDeleteEvent(Object requestor, VirtualFile file, boolean isFromRefresh) {
        super(requestor, isFromRefresh);
        this.file = file;
        this.path = file.getPath();
    }

    @Override
    public VirtualFile getFile() {
        return file;
    }

    @Override
    public String getPath() {
        return path;
    }
}
