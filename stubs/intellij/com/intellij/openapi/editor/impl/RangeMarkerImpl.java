// Stand-in for the IntelliJ Platform: a document range that shifts with edits, written from the plug-in's call sites.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.editor.event.DocumentEvent;
import org.jetbrains.annotations.NotNull;

public class RangeMarkerImpl implements RangeMarker {
    private final Document document;
    private volatile int start;
    private volatile int end;
    private volatile boolean valid = true;

    public RangeMarkerImpl(Document document, int start, int end) {
        this.document = document;
        this.start = start;
        this.end = end;
    }

    /** Moves the range for an edit: text inserted before shifts it, text removed across it shrinks it; a range wholly removed is invalid. */
    public void documentChanged(DocumentEvent e) {
        if (!valid) return;
        int offset = e.getOffset();
        int oldEnd = offset + e.getOldLength();
        int newEnd = offset + e.getNewLength();
        int delta = e.getNewLength() - e.getOldLength();
        if (oldEnd <= start) {
            start += delta;
            end += delta;
        } else if (offset >= end) {
            // the edit is after the range
        } else if (offset <= start && oldEnd >= end) {
            valid = false;
        } else if (offset < start) {
            start = newEnd;
            end += delta;
        } else {
            end = oldEnd >= end ? newEnd : end + delta;
        }
        if (start < 0 || end < start) valid = false;
    }

    @Override
    public Document getDocument() {
        return document;
    }

    @Override
    public int getStartOffset() {
        return start;
    }

    @Override
    public int getEndOffset() {
        return end;
    }

    public void setRange(int start, int end) {
        this.start = start;
        this.end = end;
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    @Override
    public void dispose() {
        valid = false;
        if (document instanceof DocumentImpl) ((DocumentImpl) document).removeMarker(this);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + start + ", " + end + ")" + (valid ? "" : " invalid");
    }
}
