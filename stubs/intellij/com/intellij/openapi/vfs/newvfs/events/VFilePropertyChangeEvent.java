// Stand-in for the IntelliJ Platform: a VFS event for a changed file property (name, writable), written from the plug-in's call sites.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VFilePropertyChangeEvent extends VFileEvent {
    private final VirtualFile file;
    private final String propertyName;
    private final Object oldValue;
    private final Object newValue;
    private final String oldPath;

    public VFilePropertyChangeEvent(Object requestor, VirtualFile file, String propertyName,
                                    Object oldValue, Object newValue, boolean isFromRefresh) {
        this(requestor, file, propertyName, oldValue, newValue, isFromRefresh, file.getPath());
    }

    /**
     * This stub stores any old and new values as given; the platform checks that they suit the
     * named property and throws IllegalArgumentException when they don't.
     */
    public VFilePropertyChangeEvent(Object requestor, VirtualFile file, String propertyName,
                                    Object oldValue, Object newValue, boolean isFromRefresh, String oldPath) {
        super(requestor, isFromRefresh);
        this.file = file;
        this.propertyName = propertyName;
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.oldPath = oldPath;
    }

    @Override
    public VirtualFile getFile() {
        return file;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    public boolean isRename() {
        return VirtualFile.PROP_NAME.equals(propertyName);
    }

    public String getOldPath() {
        return oldPath;
    }

    public String getNewPath() {
        if (!isRename()) return oldPath;
        int slash = oldPath.lastIndexOf('/');
        return (slash >= 0 ? oldPath.substring(0, slash + 1) : "") + newValue;
    }

    @Override
    public String getPath() {
        return getNewPath();
    }
}
