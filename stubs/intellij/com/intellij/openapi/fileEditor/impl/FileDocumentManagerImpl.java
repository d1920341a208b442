// Stand-in for the IntelliJ Platform: documents of files kept in memory, saved back to disk and reloaded on outside changes, written from the plug-in's call sites.
package com.intellij.openapi.fileEditor.impl;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.impl.LocalVirtualFile;
import com.intellij.openapi.vfs.impl.VfsEventDispatcher;
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.impl.PsiManagerImpl;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.*;

public class FileDocumentManagerImpl extends FileDocumentManager {
    public static final FileDocumentManagerImpl INSTANCE = new FileDocumentManagerImpl();

    private static final Key<VirtualFile> FILE_KEY = Key.create("FileDocumentManagerImpl.file");
    private static final Key<String> LINE_SEPARATOR_KEY = Key.create("FileDocumentManagerImpl.lineSeparator");
    /** Unsaved documents are written back to disk after this quiet time, as the IDE saves on idle. */
    private static final long AUTOSAVE_DELAY_MS = 1500;

    private final Map<VirtualFile, DocumentImpl> documents = new ConcurrentHashMap<>();
    private final Set<Document> unsaved = ConcurrentHashMap.newKeySet();
    private final Set<Document> reloading = ConcurrentHashMap.newKeySet();
    private final ScheduledExecutorService saver = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "FileDocumentManager autosave");
        t.setDaemon(true);
        return t;
    });
    private final Map<Document, ScheduledFuture<?>> pendingSaves = new ConcurrentHashMap<>();
    /** Watches the folders of files with documents, so that a change on disk (the program's own or another's) reaches them at once. */
    private WatchService watcher;
    private final Set<Path> watched = ConcurrentHashMap.newKeySet();

    private FileDocumentManagerImpl() {
        VfsEventDispatcher.addAfterObserver(this::afterVfsChange);
    }

    @Override
    public Document getDocument(VirtualFile file) {
        DocumentImpl existing = documents.get(file);
        if (existing != null) return existing;
        if (file.isDirectory() || !file.isValid()) return null;
        if (file.getFileType().isBinary()) return null;
        String text;
        try {
            // the disk state the document starts from: a later change of it is reloaded, not overwritten
            if (file instanceof LocalVirtualFile) ((LocalVirtualFile) file).snapshot();
            text = decode(file.contentsToByteArray(), file);
        } catch (IOException e) {
            return null;
        }
        DocumentImpl created = new DocumentImpl(text);
        created.putUserData(FILE_KEY, file);
        // Only CRLF or LF is recorded, so a file using lone CR separators is saved with LF, while
        // the platform also detects and keeps CR.
        created.putUserData(LINE_SEPARATOR_KEY, text.contains("\r\n") ? "\r\n" : "\n");
        if (!file.isWritable()) created.setReadOnly(true);
        DocumentImpl raced = documents.putIfAbsent(file, created);
        if (raced != null) return raced;
        if (file.isInLocalFileSystem()) watch(file.toNioPath().getParent());
        created.addDocumentListener(new DocumentListener() {
            @Override
            public void documentChanged(DocumentEvent event) {
                if (reloading.contains(created)) return;
                unsaved.add(created);
                scheduleSave(created);
            }
        });
        return created;
    }

    private synchronized void watch(Path folder) {
        if (folder == null || !watched.add(folder)) return;
        try {
            if (watcher == null) {
                watcher = FileSystems.getDefault().newWatchService();
                Thread t = new Thread(this::takeChanges, "FileDocumentManager file watcher");
                t.setDaemon(true);
                t.start();
            }
            folder.register(watcher, StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_CREATE);
        } catch (IOException e) {
            watched.remove(folder);
        }
    }

    /** Refreshes (on the EDT, as the platform's refresh runs) each file with a document that changed on disk. */
    private void takeChanges() {
        while (true) {
            WatchKey key;
            try {
                key = watcher.take();
            } catch (InterruptedException e) {
                return;
            }
            for (WatchEvent<?> event : key.pollEvents()) {
                if (!(event.context() instanceof Path)) continue;
                Path changed = ((Path) key.watchable()).resolve((Path) event.context());
                for (VirtualFile file : documents.keySet()) {
                    if (file.isInLocalFileSystem() && file.toNioPath().equals(changed)) javax.swing.SwingUtilities.invokeLater(() -> file.refresh(false, false));
                }
            }
            key.reset();
        }
    }

    private static String decode(byte[] bytes, VirtualFile file) {
        // A leading UTF-8 byte-order mark is dropped whatever the charset and is never written
        // back by saveDocument, whereas the platform keeps a file's mark on save.
        int start = bytes.length >= 3 && (bytes[0] & 0xFF) == 0xEF && (bytes[1] & 0xFF) == 0xBB && (bytes[2] & 0xFF) == 0xBF ? 3 : 0;
        return new String(bytes, start, bytes.length - start, file.getCharset());
    }

    private void scheduleSave(Document document) {
        ScheduledFuture<?> previous = pendingSaves.put(document, saver.schedule(() -> {
            pendingSaves.remove(document);
            // on the EDT, as the platform saves, so that no refresh reads the file while it is written
            javax.swing.SwingUtilities.invokeLater(() -> saveDocument(document));
        }, AUTOSAVE_DELAY_MS, TimeUnit.MILLISECONDS));
        if (previous != null) previous.cancel(false);
    }

    @Override
    public Document getCachedDocument(VirtualFile file) {
        return documents.get(file);
    }

    @Override
    public VirtualFile getFile(Document document) {
        return document.getUserData(FILE_KEY);
    }

    @Override
    public void saveDocument(Document document) {
        VirtualFile file = getFile(document);
        // A file changed on disk since is reloaded by the refresh's event, not overwritten.
        if (unsaved.contains(document) && file != null) file.refresh(false, false);
        if (!unsaved.remove(document)) return;
        if (file == null || !file.isValid()) return;
        String separator = document.getUserData(LINE_SEPARATOR_KEY);
        String text = document.getText();
        if ("\r\n".equals(separator)) text = text.replace("\n", "\r\n");
        try {
            file.setBinaryContent(text.getBytes(file.getCharset() != null ? file.getCharset() : StandardCharsets.UTF_8), -1, -1, this);
        } catch (IOException e) {
            // A failed write only marks the document unsaved again; no new save is scheduled until
            // the next edit, and no error reaches the user.
            unsaved.add(document);
        }
    }

    @Override
    public void saveAllDocuments() {
        for (Document document : unsaved.toArray(new Document[0])) saveDocument(document);
    }

    @Override
    public boolean isDocumentUnsaved(Document document) {
        return unsaved.contains(document);
    }

    @Override
    public boolean isFileModified(VirtualFile file) {
        Document document = documents.get(file);
        return document != null && unsaved.contains(document);
    }

    @Override
    public Document [] getUnsavedDocuments() {
        return unsaved.toArray(new Document[0]);
    }

    @Override
    public void reloadFromDisk(Document document) {
        VirtualFile file = getFile(document);
        if (file == null || !file.isValid()) return;
        try {
            String text = decode(file.contentsToByteArray(), file);
            if (text.replace("\r\n", "\n").equals(document.getText())) {
                unsaved.remove(document);
                return;
            }
            reloading.add(document);
            try {
                boolean readOnly = !document.isWritable();
                if (readOnly) document.setReadOnly(false);
                document.setText(text);
                if (readOnly) document.setReadOnly(true);
            } finally {
                reloading.remove(document);
            }
            unsaved.remove(document);
        } catch (IOException ignored) {
        }
    }

    private void afterVfsChange(List<? extends VFileEvent> events) {
        for (VFileEvent event : events) {
            if (!(event instanceof VFileContentChangeEvent) || event.getRequestor() == this) continue;
            VirtualFile file = event.getFile();
            Document document = file == null ? null : documents.get(file);
            // This reloads even a document with unsaved edits and discards them, while the
            // platform asks the user whether to keep the memory or the disk version.
            if (document != null) reloadFromDisk(document);
        }
    }

    @Override
    public FileViewProvider findCachedPsiInAnyProject(VirtualFile file) {
        return PsiManagerImpl.findCachedViewProviderInAnyProject(file);
    }
}
