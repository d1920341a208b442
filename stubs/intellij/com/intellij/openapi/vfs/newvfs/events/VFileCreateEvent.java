// Stand-in for the IntelliJ Platform: a VFS event for a created file or directory, written from the plug-in's call sites.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VFileCreateEvent extends VFileEvent {
    private final VirtualFile parent;
    private final String childName;
    private final boolean directory;

    public VFileCreateEvent(Object requestor, VirtualFile parent, String childName, boolean isDirectory, boolean isFromRefresh) {
        super(requestor, isFromRefresh);
        this.parent = parent;
        this.childName = childName;
        this.directory = isDirectory;
    }

    public VirtualFile getParent() {
        return parent;
    }

    public boolean isDirectory() {
        return directory;
    }

    @Override
    public String getPath() {
        return parent.getPath() + "/" + childName;
    }

    /** The created file, found once it exists. */
    @Override
    public VirtualFile getFile() {
        return parent.findChild(childName);
    }
}
