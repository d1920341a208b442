// Stand-in for the IntelliJ Platform: a VFS event for a file copied into a directory, written from the plug-in's call sites.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VFileCopyEvent extends VFileEvent {
    private final VirtualFile file;
    private final VirtualFile newParent;
    private final String newChildName;

    public VFileCopyEvent(Object requestor, VirtualFile original, VirtualFile newParent, String newChildName) {
        super(requestor, false);
        this.file = original;
        this.newParent = newParent;
        this.newChildName = newChildName;
    }

    @Override
    public VirtualFile getFile() {
        return file;
    }

    public VirtualFile getNewParent() {
        return newParent;
    }

    public VirtualFile findCreatedFile() {
        return newParent.findChild(newChildName);
    }

    @Override
    public String getPath() {
        return newParent.getPath() + "/" + newChildName;
    }
}
