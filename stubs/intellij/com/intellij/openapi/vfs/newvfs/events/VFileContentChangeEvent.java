// Stand-in for the IntelliJ Platform: a VFS event for changed file content, written from the plug-in's call sites.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public class VFileContentChangeEvent extends VFileEvent {
    private final VirtualFile file;
    private final long oldModificationStamp;
    private final long newModificationStamp;
    private final long oldTimestamp;
    private final long newTimestamp;
    private final long oldLength;
    private final long newLength;

    public VFileContentChangeEvent(Object requestor, VirtualFile file, long oldModificationStamp, long newModificationStamp,
                                   long oldTimestamp, long newTimestamp, long oldLength, long newLength, boolean isFromRefresh) {
        super(requestor, isFromRefresh);
        this.file = file;
        this.oldModificationStamp = oldModificationStamp;
        this.newModificationStamp = newModificationStamp;
        this.oldTimestamp = oldTimestamp;
        this.newTimestamp = newTimestamp;
        this.oldLength = oldLength;
        this.newLength = newLength;
    }

    @Override
    public VirtualFile getFile() {
        return file;
    }

    @Override
    public String getPath() {
        return file.getPath();
    }

    public long getModificationStamp() {
        return newModificationStamp;
    }

    public long getOldLength() {
        return oldLength;
    }

    public long getNewLength() {
        return newLength;
    }
}
