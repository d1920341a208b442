// Stand-in for the IntelliJ Platform: the current (working copy) content of a file, written from the plug-in's call sites.
package com.intellij.openapi.vcs.changes;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class CurrentContentRevision implements ContentRevision {
    private final FilePath file;

    public CurrentContentRevision(FilePath file) { this.file = file; }

    /** The open document's text when there is one (unsaved edits included), else the file on disk. */
    @Override
    public String getContent() throws VcsException {
        VirtualFile vf = file.getVirtualFile();
        if (vf != null) {
            Document document = FileDocumentManager.getInstance().getDocument(vf);
            if (document != null) return document.getText();
        }
        try {
            if (!file.getIOFile().isFile()) return null;
            return Files.readString(file.getIOFile().toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new VcsException("Cannot read " + file.getPath(), e);
        }
    }

    @Override
    public FilePath getFile() { return file; }

    @Override
    public String toString() { return "CurrentContentRevision:" + file; }
}
