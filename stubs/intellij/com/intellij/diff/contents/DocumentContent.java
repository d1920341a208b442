// Stand-in for the IntelliJ Platform: text content of a diff side, either a live document or fixed text, written from the plug-in's call sites.
package com.intellij.diff.contents;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.vfs.VirtualFile;

public class DocumentContent implements DiffContent {
    private final Document document;
    private String text;
    private final FileType fileType;
    private final VirtualFile file;

    public DocumentContent(Document document, FileType fileType, VirtualFile file) {
        this.document = document;
        this.fileType = fileType;
        this.file = file;
    }

    public DocumentContent(CharSequence text, FileType fileType, VirtualFile file) {
        this.document = null;
        this.text = text == null ? "" : text.toString();
        this.fileType = fileType;
        this.file = file;
    }

    /** The live document shown on this side, or null for fixed text. */
    public Document getDocument() { return document; }

    @Override
    public FileType getContentType() { return fileType; }

    /** The current text: the document's text, or the fixed text. */
    public String getText() {
        return document != null ? document.getText() : text;
    }

    /** Replaces a range: in the document when there is one, else in the fixed text. */
    public void replaceString(int start, int end, String replacement) {
        if (document != null) {
            document.replaceString(start, end, replacement);
        } else {
            text = text.substring(0, start) + replacement + text.substring(end);
        }
    }
}
