// Stand-in for the IntelliJ Platform: a file of the local file system backed by a java.nio Path, written from the plug-in's call sites.
package com.intellij.openapi.vfs.impl;

import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileSystem;
import com.intellij.openapi.vfs.newvfs.events.*;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.*;
import java.nio.file.attribute.PosixFilePermission;
import java.util.*;
import java.util.stream.Stream;

public class LocalVirtualFile extends VirtualFile {
    private final LocalFileSystem fs;
    private volatile String path;
    /** What the file system last knew about the file: existence, time stamp, length, child names. */
    private volatile boolean knownExists;
    private volatile long knownTimeStamp;
    private volatile long knownLength;
    private volatile Set<String> knownChildren;

    public LocalVirtualFile(LocalFileSystem fs, String path) {
        this.fs = fs;
        this.path = path;
        snapshot();
    }

    public void setPathInternal(String newPath) {
        this.path = newPath;
    }

    private Path nio() {
        return Paths.get(path);
    }

    /** Records the disk state, so that a later refresh can tell what changed. */
    public void snapshot() {
        Path p = nio();
        knownExists = Files.exists(p);
        try {
            knownTimeStamp = knownExists ? Files.getLastModifiedTime(p).toMillis() : 0;
            knownLength = knownExists && !Files.isDirectory(p) ? Files.size(p) : 0;
        } catch (IOException e) {
            knownTimeStamp = 0;
            knownLength = 0;
        }
        if (knownChildren != null) knownChildren = listNames();
    }

    private Set<String> listNames() {
        Set<String> names = new TreeSet<>();
        if (!Files.isDirectory(nio())) return names;
        try (Stream<Path> s = Files.list(nio())) {
            s.forEach(c -> names.add(c.getFileName().toString()));
        } catch (IOException ignored) {
        }
        return names;
    }

    @Override
    public String getName() {
        if (path.equals("/")) return "/";
        int slash = path.lastIndexOf('/');
        return slash >= 0 ? path.substring(slash + 1) : path;
    }

    @Override
    public VirtualFileSystem getFileSystem() {
        return fs;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public String getCanonicalPath() {
        try {
            return nio().toRealPath().toString().replace('\\', '/');
        } catch (IOException e) {
            return path;
        }
    }

    @Override
    public VirtualFile getCanonicalFile() {
        return fs.fileFor(getCanonicalPath());
    }

    @Override
    public boolean isWritable() {
        return Files.isWritable(nio());
    }

    @Override
    public void setWritable(boolean writable) throws IOException {
        boolean old = isWritable();
        try {
            Set<PosixFilePermission> perms = new HashSet<>(Files.getPosixFilePermissions(nio()));
            if (writable) perms.add(PosixFilePermission.OWNER_WRITE);
            else {
                perms.remove(PosixFilePermission.OWNER_WRITE);
                perms.remove(PosixFilePermission.GROUP_WRITE);
                perms.remove(PosixFilePermission.OTHERS_WRITE);
            }
            Files.setPosixFilePermissions(nio(), perms);
        } catch (UnsupportedOperationException e) {
            if (!nio().toFile().setWritable(writable)) throw new IOException("Cannot change write access of " + path);
        }
        if (old != writable) {
            VfsEventDispatcher.fire(List.of(new VFilePropertyChangeEvent(this, this, PROP_WRITABLE, old, writable, false)), null);
        }
    }

    @Override
    public boolean isDirectory() {
        return Files.isDirectory(nio());
    }

    /**
     * Reads the disk on every call, so a file turns invalid the moment it vanishes; in the
     * platform a file stays valid until a refresh or VFS delete event removes it.
     */
    @Override
    public boolean isValid() {
        return Files.exists(nio());
    }

    @Override
    public boolean isInLocalFileSystem() {
        return true;
    }

    @Override
    public VirtualFile getParent() {
        Path parent = nio().getParent();
        return parent == null ? null : fs.fileFor(parent.toString());
    }

    /**
     * Lists the directory on disk each time, so files made outside the VFS show up before any
     * refresh; the platform returns the children it has cached.
     */
    @Override
    public VirtualFile[] getChildren() {
        if (!isDirectory()) return EMPTY_ARRAY;
        List<VirtualFile> children = new ArrayList<>();
        try (Stream<Path> s = Files.list(nio())) {
            s.sorted().forEach(c -> children.add(fs.fileFor(c.toString())));
        } catch (IOException ignored) {
        }
        if (knownChildren == null) knownChildren = listNames();
        return children.toArray(EMPTY_ARRAY);
    }

    @Override
    public VirtualFile findChild(String name) {
        Path child = nio().resolve(name);
        return Files.exists(child) ? fs.fileFor(child.toString()) : null;
    }

    @Override
    public VirtualFile createChildData(Object requestor, String name) throws IOException {
        Path child = nio().resolve(name);
        LocalVirtualFile file = fs.fileFor(child.toString());
        IOException[] failure = new IOException[1];
        VfsEventDispatcher.fire(List.of(new VFileCreateEvent(requestor, this, name, false, false)), () -> {
            try {
                if (!Files.exists(child)) Files.createFile(child);
            } catch (IOException e) {
                failure[0] = e;
            }
            file.snapshot();
            snapshot();
        });
        if (failure[0] != null) throw failure[0];
        return file;
    }

    @Override
    public VirtualFile createChildDirectory(Object requestor, String name) throws IOException {
        Path child = nio().resolve(name);
        LocalVirtualFile file = fs.fileFor(child.toString());
        IOException[] failure = new IOException[1];
        VfsEventDispatcher.fire(List.of(new VFileCreateEvent(requestor, this, name, true, false)), () -> {
            try {
                Files.createDirectories(child);
            } catch (IOException e) {
                failure[0] = e;
            }
            file.snapshot();
            snapshot();
        });
        if (failure[0] != null) throw failure[0];
        return file;
    }

    @Override
    public void delete(Object requestor) throws IOException {
        IOException[] failure = new IOException[1];
        VfsEventDispatcher.fire(List.of(new VFileDeleteEvent(requestor, this, false)), () -> {
            try {
                deleteRecursively(nio());
            } catch (IOException e) {
                failure[0] = e;
            }
            snapshot();
            VirtualFile parent = getParent();
            if (parent instanceof LocalVirtualFile) ((LocalVirtualFile) parent).snapshot();
        });
        if (failure[0] != null) throw failure[0];
    }

    private static void deleteRecursively(Path p) throws IOException {
        if (Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)) {
            try (Stream<Path> s = Files.list(p)) {
                for (Path c : (Iterable<Path>) s::iterator) deleteRecursively(c);
            }
        }
        Files.deleteIfExists(p);
    }

    @Override
    public void rename(Object requestor, String newName) throws IOException {
        String oldName = getName();
        if (oldName.equals(newName)) return;
        String oldPath = path;
        Path target = nio().resolveSibling(newName);
        IOException[] failure = new IOException[1];
        VfsEventDispatcher.fire(List.of(new VFilePropertyChangeEvent(requestor, this, PROP_NAME, oldName, newName, false, oldPath)), () -> {
            try {
                Files.move(nio(), target);
                fs.rekey(oldPath, LocalFileSystem.normalize(target.toString()));
            } catch (IOException e) {
                failure[0] = e;
            }
            snapshot();
        });
        if (failure[0] != null) throw failure[0];
    }

    @Override
    public void move(Object requestor, VirtualFile newParent) throws IOException {
        String oldPath = path;
        VirtualFile oldParent = getParent();
        Path target = Paths.get(newParent.getPath()).resolve(getName());
        IOException[] failure = new IOException[1];
        VfsEventDispatcher.fire(List.of(new VFileMoveEvent(requestor, this, oldParent, newParent, oldPath)), () -> {
            try {
                Files.move(nio(), target);
                fs.rekey(oldPath, LocalFileSystem.normalize(target.toString()));
            } catch (IOException e) {
                failure[0] = e;
            }
            snapshot();
        });
        if (failure[0] != null) throw failure[0];
    }

    /**
     * REPLACE_EXISTING overwrites a file already at the target, where the platform refuses to copy
     * onto an existing child.
     */
    @Override
    public VirtualFile copy(Object requestor, VirtualFile newParent, String copyName) throws IOException {
        Path target = Paths.get(newParent.getPath()).resolve(copyName);
        LocalVirtualFile copy = fs.fileFor(target.toString());
        IOException[] failure = new IOException[1];
        VfsEventDispatcher.fire(List.of(new VFileCopyEvent(requestor, this, newParent, copyName)), () -> {
            try {
                Files.copy(nio(), target, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                failure[0] = e;
            }
            copy.snapshot();
        });
        if (failure[0] != null) throw failure[0];
        return copy;
    }

    @Override
    public byte [] contentsToByteArray() throws IOException {
        return Files.readAllBytes(nio());
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return Files.newInputStream(nio());
    }

    /**
     * newModificationStamp is ignored here: the stamp always moves to the next shared counter
     * value, whereas the platform stores the given stamp unless it is -1.
     */
    @Override
    public void setBinaryContent(byte [] content, long newModificationStamp, long newTimeStamp, Object requestor) throws IOException {
        long oldStamp = getModificationStamp();
        long oldTime = getTimeStamp();
        long oldLength = getLength();
        IOException[] failure = new IOException[1];
        VFileContentChangeEvent event = new VFileContentChangeEvent(requestor, this, oldStamp, newModificationStamp, oldTime, newTimeStamp, oldLength, content.length, false);
        VfsEventDispatcher.fire(List.of(event), () -> {
            try {
                Files.write(nio(), content);
                if (newTimeStamp > 0) Files.setLastModifiedTime(nio(), java.nio.file.attribute.FileTime.fromMillis(newTimeStamp));
            } catch (IOException e) {
                failure[0] = e;
            }
            bumpModificationStamp();
            snapshot();
        });
        if (failure[0] != null) throw failure[0];
    }

    @Override
    public long getLength() {
        try {
            return Files.isDirectory(nio()) ? 0 : Files.size(nio());
        } catch (IOException e) {
            return 0;
        }
    }

    @Override
    public long getTimeStamp() {
        try {
            return Files.getLastModifiedTime(nio()).toMillis();
        } catch (IOException e) {
            return 0;
        }
    }

    @Override
    public Path toNioPath() {
        return nio();
    }

    @Override
    public void refresh(boolean asynchronous, boolean recursive, Runnable postRunnable) {
        Runnable work = () -> {
            refreshTree(recursive);
            if (postRunnable != null) postRunnable.run();
        };
        // Each asynchronous refresh starts its own daemon thread and runs postRunnable on it,
        // rather than going through a shared refresh queue as the platform does.
        if (asynchronous) {
            Thread t = new Thread(work, "VFS refresh " + path);
            t.setDaemon(true);
            t.start();
        } else {
            work.run();
        }
    }

    private void refreshTree(boolean recursive) {
        refreshSelf();
        if (recursive && isDirectory()) {
            for (LocalVirtualFile known : fs.knownFiles()) {
                if (known != this && known.path.startsWith(path + "/")) known.refreshSelf();
            }
        }
    }

    /** Compares the disk with what was last recorded and sends the events of a refresh. */
    public void refreshSelf() {
        Path p = nio();
        boolean exists = Files.exists(p);
        List<VFileEvent> events = new ArrayList<>();
        if (knownExists && !exists) {
            events.add(new VFileDeleteEvent(null, this, true));
        } else if (exists) {
            long time;
            long length;
            try {
                time = Files.getLastModifiedTime(p).toMillis();
                length = Files.isDirectory(p) ? 0 : Files.size(p);
            } catch (IOException e) {
                return;
            }
            if (!knownExists) {
                VirtualFile parent = getParent();
                if (parent != null) events.add(new VFileCreateEvent(null, parent, getName(), Files.isDirectory(p), true));
            } else if (!Files.isDirectory(p) && (time != knownTimeStamp || length != knownLength)) {
                events.add(new VFileContentChangeEvent(null, this, getModificationStamp(), -1, knownTimeStamp, time, knownLength, length, true));
            }
            if (Files.isDirectory(p) && knownChildren != null) {
                Set<String> now = listNames();
                for (String name : now) {
                    if (!knownChildren.contains(name)) {
                        events.add(new VFileCreateEvent(null, this, name, Files.isDirectory(p.resolve(name)), true));
                        // a new folder's files are created too: each gets its event, as listeners of files expect
                        if (Files.isDirectory(p.resolve(name))) try (Stream<Path> s = Files.walk(p.resolve(name))) {
                            s.skip(1).forEach(c -> events.add(new VFileCreateEvent(null, fs.fileFor(c.getParent().toString()), c.getFileName().toString(), Files.isDirectory(c), true)));
                        } catch (IOException ignored) {
                        }
                    }
                }
                for (String name : knownChildren) {
                    if (!now.contains(name)) {
                        events.add(new VFileDeleteEvent(null, fs.fileFor(p.resolve(name).toString()), true));
                    }
                }
            }
        }
        if (events.isEmpty()) return;
        VfsEventDispatcher.fire(events, () -> {
            for (VFileEvent e : events) {
                if (e instanceof VFileContentChangeEvent) ((LocalVirtualFile) e.getFile()).bumpModificationStamp();
                VirtualFile f = e.getFile();
                if (f instanceof LocalVirtualFile) ((LocalVirtualFile) f).snapshot();
            }
            snapshot();
        });
    }

    // One file object per path (LocalFileSystem.fileFor), kept across renames and moves: it is equal only to itself, so maps
    // keyed by files (open editors, documents) still find it after its path changed.
    @Override
    public boolean equals(Object o) {
        return o == this;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }
}
