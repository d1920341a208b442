// Stand-in for the IntelliJ Platform: looks up file types by name, extension and file, written from the plug-in's call sites.
package com.intellij.openapi.fileTypes;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public abstract class FileTypeRegistry {
    public static FileTypeRegistry getInstance() {
        return FileTypeManager.getInstance();
    }

    public abstract FileType getFileTypeByFileName(String fileName);

    public abstract FileType getFileTypeByExtension(String extension);

    public abstract FileType getFileTypeByFile(VirtualFile file);

    public abstract FileType [] getRegisteredFileTypes();

}
