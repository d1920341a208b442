// Stand-in for the IntelliJ Platform: helpers to find, create and write virtual files, written from the plug-in's call sites.
package com.intellij.openapi.vfs;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class VfsUtil extends VfsUtilCore {
    public static VirtualFile findFileByIoFile(File file, boolean refreshIfNeeded) {
        LocalFileSystem fs = LocalFileSystem.getInstance();
        return refreshIfNeeded ? fs.refreshAndFindFileByIoFile(file) : fs.findFileByIoFile(file);
    }

    public static void saveText(VirtualFile file, String text) throws IOException {
        file.setBinaryContent(text.getBytes(file.getCharset()));
    }

    /** Creates the directory and any missing parents, through the VFS so that creation events are sent. */
    public static VirtualFile createDirectories(String directoryPath) throws IOException {
        String path = LocalFileSystem.normalize(directoryPath);
        VirtualFile existing = LocalFileSystem.getInstance().findFileByPath(path);
        if (existing != null) return existing;
        java.nio.file.Path parentPath = Paths.get(path).getParent();
        if (parentPath == null) {
            Files.createDirectories(Paths.get(path));
            return LocalFileSystem.getInstance().findFileByPath(path);
        }
        VirtualFile parent = createDirectories(parentPath.toString());
        if (parent == null) return null;
        return parent.createChildDirectory(VfsUtil.class, Paths.get(path).getFileName().toString());
    }

    public static VirtualFile findFile(java.nio.file.Path file, boolean refreshIfNeeded) {
        LocalFileSystem fs = LocalFileSystem.getInstance();
        return refreshIfNeeded ? fs.refreshAndFindFileByNioFile(file) : fs.findFileByNioFile(file);
    }

}
