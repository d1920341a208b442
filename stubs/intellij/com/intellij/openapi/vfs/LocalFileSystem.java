// Stand-in for the IntelliJ Platform: the local file system over java.nio, written from the plug-in's call sites.
package com.intellij.openapi.vfs;

import com.intellij.openapi.vfs.impl.LocalVirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Files are kept one instance per path, so that the same path always gives the same {@link VirtualFile}.
 */
public class LocalFileSystem extends VirtualFileSystem {
    public static final String PROTOCOL = "file";
    public static final String PROTOCOL_PREFIX = PROTOCOL + "://";

    private static final LocalFileSystem INSTANCE = new LocalFileSystem();

    private final Map<String, LocalVirtualFile> files = new ConcurrentHashMap<>();

    protected LocalFileSystem() {
    }

    public static LocalFileSystem getInstance() {
        return INSTANCE;
    }

    @Override
    public String getProtocol() {
        return PROTOCOL;
    }

    /** Normalizes a path to the system-independent absolute form used as the file's path. */
    public static String normalize(String path) {
        String p = path.replace('\\', '/');
        if (p.startsWith(PROTOCOL_PREFIX)) p = p.substring(PROTOCOL_PREFIX.length());
        try {
            p = Paths.get(p).toAbsolutePath().normalize().toString().replace('\\', '/');
        } catch (Exception ignored) {
        }
        if (p.length() > 1 && p.endsWith("/")) p = p.substring(0, p.length() - 1);
        return p;
    }

    /** The file object for a path, whether or not it exists on disk. */
    public LocalVirtualFile fileFor(String path) {
        String normalized = normalize(path);
        return files.computeIfAbsent(normalized, p -> new LocalVirtualFile(this, p));
    }

    /** Moves the cached file objects under {@code oldPath} to {@code newPath} (after a rename or a move). */
    public void rekey(String oldPath, String newPath) {
        List<String> keys = new ArrayList<>(files.keySet());
        for (String key : keys) {
            if (key.equals(oldPath) || key.startsWith(oldPath + "/")) {
                LocalVirtualFile file = files.remove(key);
                if (file == null) continue;
                String moved = newPath + key.substring(oldPath.length());
                file.setPathInternal(moved);
                files.put(moved, file);
            }
        }
    }

    /** All file objects handed out so far (for refresh). */
    public List<LocalVirtualFile> knownFiles() {
        return new ArrayList<>(files.values());
    }

    @Override
    public VirtualFile findFileByPath(String path) {
        if (path.isEmpty()) return null;
        String normalized = normalize(path);
        if (!Files.exists(Paths.get(normalized))) return null;
        return fileFor(normalized);
    }

    @Override
    public VirtualFile refreshAndFindFileByPath(String path) {
        VirtualFile file = findFileByPath(path);
        if (file instanceof LocalVirtualFile) ((LocalVirtualFile) file).refresh(false, false);
        return file;
    }

    public VirtualFile findFileByIoFile(File file) {
        return findFileByPath(file.getAbsolutePath());
    }

    public VirtualFile refreshAndFindFileByIoFile(File file) {
        return refreshAndFindFileByPath(file.getAbsolutePath());
    }

    public VirtualFile findFileByNioFile(Path file) {
        return findFileByPath(file.toAbsolutePath().toString());
    }

    public VirtualFile refreshAndFindFileByNioFile(Path file) {
        return refreshAndFindFileByPath(file.toAbsolutePath().toString());
    }

    @Override
    public void refresh(boolean asynchronous) {
        Runnable work = () -> {
            for (LocalVirtualFile file : knownFiles()) file.refreshSelf();
        };
        if (asynchronous) new Thread(work, "LocalFileSystem refresh").start();
        else work.run();
    }
}
