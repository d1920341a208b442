// Stand-in for the IntelliJ Platform: a file or directory of a virtual file system, written from the plug-in's call sites.
package com.intellij.openapi.vfs;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.util.Key;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Base of every file. Members have neutral defaults so that in-memory subclasses only override what they hold;
 * the local file system's files override them with java.nio behaviour.
 */
public abstract class VirtualFile implements com.intellij.openapi.util.UserDataHolder {
    public static final String PROP_NAME = "name";
    public static final String PROP_WRITABLE = "writable";
    public static final VirtualFile[] EMPTY_ARRAY = new VirtualFile[0];

    private static final AtomicLong STAMPS = new AtomicLong(1);

    private final Map<Key<?>, Object> userData = new ConcurrentHashMap<>();
    private volatile long modificationStamp = STAMPS.incrementAndGet();
    private volatile Charset charset;

    protected VirtualFile() {
    }

    public String getName() {
        String path = getPath();
        int slash = path.lastIndexOf('/');
        return slash >= 0 ? path.substring(slash + 1) : path;
    }

    /**
     * Every file that does not override this reports the local file system; in the platform each
     * file supplies its own.
     */
    public VirtualFileSystem getFileSystem() {
        return LocalFileSystem.getInstance();
    }

    public String getPath() {
        return getName();
    }

    public String getUrl() {
        return VirtualFileManager.constructUrl(getFileSystem().getProtocol(), getPath());
    }

    public String getPresentableUrl() {
        return getPath().replace('/', java.io.File.separatorChar);
    }

    public String getPresentableName() {
        return getName();
    }

    public String getCanonicalPath() {
        return getPath();
    }

    public VirtualFile getCanonicalFile() {
        return this;
    }

    public String getExtension() {
        String name = getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? null : name.substring(dot + 1);
    }

    public String getNameWithoutExtension() {
        String name = getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    public FileType getFileType() {
        return FileTypeManager.getInstance().getFileTypeByFile(this);
    }

    public boolean isWritable() {
        return true;
    }

    public void setWritable(boolean writable) throws IOException {
    }

    public boolean isDirectory() {
        return false;
    }

    public boolean isValid() {
        return true;
    }

    public boolean exists() {
        return isValid();
    }

    public boolean isInLocalFileSystem() {
        return false;
    }

    public VirtualFile getParent() {
        return null;
    }

    public VirtualFile[] getChildren() {
        return EMPTY_ARRAY;
    }

    public VirtualFile findChild(String name) {
        for (VirtualFile child : getChildren()) {
            if (child.getName().equals(name)) return child;
        }
        return null;
    }

    public VirtualFile findFileByRelativePath(String relativePath) {
        VirtualFile current = this;
        for (String part : relativePath.split("/")) {
            if (part.isEmpty() || part.equals(".")) continue;
            current = part.equals("..") ? current.getParent() : current.findChild(part);
            if (current == null) return null;
        }
        return current;
    }

    /**
     * Files that do not override these mutating methods throw IOException; in the platform every
     * file system implements creation, deletion, renaming and moving.
     */
    public VirtualFile createChildData(Object requestor, String name) throws IOException {
        throw new IOException("Cannot create a file in " + getPath());
    }

    public VirtualFile createChildDirectory(Object requestor, String name) throws IOException {
        throw new IOException("Cannot create a directory in " + getPath());
    }

    public void delete(Object requestor) throws IOException {
        throw new IOException("Cannot delete " + getPath());
    }

    public void rename(Object requestor, String newName) throws IOException {
        throw new IOException("Cannot rename " + getPath());
    }

    public void move(Object requestor, VirtualFile newParent) throws IOException {
        throw new IOException("Cannot move " + getPath());
    }

    public VirtualFile copy(Object requestor, VirtualFile newParent, String copyName) throws IOException {
        VirtualFile copy = newParent.createChildData(requestor, copyName);
        copy.setBinaryContent(contentsToByteArray());
        return copy;
    }

    /**
     * An empty array for files that hold no content, where the platform requires each file to
     * supply its bytes.
     */
    public byte [] contentsToByteArray() throws IOException {
        return new byte[0];
    }

    public InputStream getInputStream() throws IOException {
        return new ByteArrayInputStream(contentsToByteArray());
    }

    public OutputStream getOutputStream(Object requestor) throws IOException {
        return getOutputStream(requestor, -1, -1);
    }

    public OutputStream getOutputStream(Object requestor, long newModificationStamp, long newTimeStamp) throws IOException {
        return new ByteArrayOutputStream() {
            @Override
            public void close() throws IOException {
                super.close();
                setBinaryContent(toByteArray(), newModificationStamp, newTimeStamp, requestor);
            }
        };
    }

    public void setBinaryContent(byte [] content) throws IOException {
        setBinaryContent(content, -1, -1, this);
    }

    public void setBinaryContent(byte [] content, long newModificationStamp, long newTimeStamp) throws IOException {
        setBinaryContent(content, newModificationStamp, newTimeStamp, this);
    }

    public void setBinaryContent(byte [] content, long newModificationStamp, long newTimeStamp, Object requestor) throws IOException {
        throw new IOException("Cannot write " + getPath());
    }

    public long getLength() {
        try {
            return contentsToByteArray().length;
        } catch (IOException e) {
            return 0;
        }
    }

    public long getTimeStamp() {
        return 0;
    }

    public long getModificationStamp() {
        return modificationStamp;
    }

    protected void bumpModificationStamp() {
        modificationStamp = STAMPS.incrementAndGet();
    }

    /**
     * Falls back to UTF-8 when no charset was set, whereas the platform detects the encoding or
     * takes the configured one.
     */
    public Charset getCharset() {
        Charset c = charset;
        return c != null ? c : StandardCharsets.UTF_8;
    }

    public void setCharset(Charset charset) {
        this.charset = charset;
    }

    public void refresh(boolean asynchronous, boolean recursive) {
        refresh(asynchronous, recursive, null);
    }

    /**
     * Both flags are ignored and postRunnable runs at once on the calling thread; nothing is
     * reread from anywhere.
     */
    public void refresh(boolean asynchronous, boolean recursive, Runnable postRunnable) {
        if (postRunnable != null) postRunnable.run();
    }

    public Path toNioPath() {
        return Paths.get(getPath());
    }

    @SuppressWarnings("unchecked")
    public <T> T getUserData(Key<T> key) {
        return (T) userData.get(key);
    }

    public <T> void putUserData(Key<T> key, T value) {
        if (value == null) userData.remove(key);
        else userData.put(key, value);
    }

    @Override
    public String toString() {
        return "VirtualFile: " + getPresentableUrl();
    }
}
