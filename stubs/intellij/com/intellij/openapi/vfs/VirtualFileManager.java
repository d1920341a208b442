// Stand-in for the IntelliJ Platform: finds files by URL across file systems and carries the VFS_CHANGES topic, written from the plug-in's call sites.
package com.intellij.openapi.vfs;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.vfs.ex.temp.TempFileSystem;
import com.intellij.openapi.vfs.impl.VfsEventDispatcher;
import com.intellij.openapi.vfs.newvfs.BulkFileListener;
import com.intellij.util.messages.Topic;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VirtualFileManager {
    public static final Topic<BulkFileListener> VFS_CHANGES = Topic.create("NewVirtualFileSystem changes", BulkFileListener.class);

    private static final VirtualFileManager INSTANCE = new VirtualFileManager();

    private final Map<String, VirtualFileSystem> fileSystems = new ConcurrentHashMap<>();

    /**
     * Only the file and temp protocols are registered, so a URL of any other scheme, such as a jar
     * URL, finds no file here, unlike the platform.
     */
    protected VirtualFileManager() {
        fileSystems.put(LocalFileSystem.PROTOCOL, LocalFileSystem.getInstance());
        fileSystems.put("temp", TempFileSystem.getInstance());
    }

    public static VirtualFileManager getInstance() {
        return INSTANCE;
    }

    public VirtualFileSystem getFileSystem(String protocol) {
        return protocol == null ? null : fileSystems.get(protocol);
    }

    public static String constructUrl(String protocol, String path) {
        return protocol + "://" + path;
    }

    public static String extractProtocol(String url) {
        int index = url.indexOf("://");
        return index < 0 ? null : url.substring(0, index);
    }

    public static String extractPath(String url) {
        int index = url.indexOf("://");
        return index < 0 ? url : url.substring(index + 3);
    }

    public VirtualFile findFileByUrl(String url) {
        String protocol = extractProtocol(url);
        String path = extractPath(url);
        if (protocol == null) return null;
        VirtualFileSystem fs = getFileSystem(protocol);
        if (fs == null) {
            // "file:/x" style URIs (java.net.URI form) are read as local paths
            if (url.startsWith("file:")) return LocalFileSystem.getInstance().findFileByPath(url.substring(5));
            return null;
        }
        if (fs instanceof LocalFileSystem && path.matches("^/[A-Za-z]:/.*")) path = path.substring(1);
        return fs.findFileByPath(path);
    }

    public VirtualFile findFileByNioPath(Path path) {
        return LocalFileSystem.getInstance().findFileByNioFile(path);
    }

    public void addAsyncFileListener(AsyncFileListener listener, Disposable parentDisposable) {
        VfsEventDispatcher.addAsyncListener(listener, parentDisposable);
    }

    /** Registers an async listener for the application's lifetime (plugin.xml {@code vfs.asyncListener}). */
    public void addAsyncFileListener(AsyncFileListener listener) {
        VfsEventDispatcher.addAsyncListener(listener, null);
    }

}
