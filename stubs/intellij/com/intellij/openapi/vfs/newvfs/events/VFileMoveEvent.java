// Stand-in for the IntelliJ Platform: a VFS event for a file moved to another directory, written from the plug-in's call sites.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VFileMoveEvent extends VFileEvent {
    private final VirtualFile file;
    private final VirtualFile oldParent;
    private final VirtualFile newParent;
    private final String oldPath;

    public VFileMoveEvent(Object requestor, VirtualFile file, VirtualFile oldParent, VirtualFile newParent, String oldPath) {
        super(requestor, false);
        this.file = file;
        this.oldParent = oldParent;
        this.newParent = newParent;
        this.oldPath = oldPath;
    }

    @Override
    public VirtualFile getFile() {
        return file;
    }

    /** The file's path after the move (the event is also seen after the change). */
    @Override
    public String getPath() {
        return getNewPath();
    }

    public String getOldPath() {
        return oldPath;
    }

    public String getNewPath() {
        return newParent.getPath() + "/" + file.getName();
    }

    public VirtualFile getOldParent() {
        return oldParent;
    }

    public VirtualFile getNewParent() {
        return newParent;
    }
}
