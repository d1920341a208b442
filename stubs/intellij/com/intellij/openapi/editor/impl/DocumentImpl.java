// Stand-in for the IntelliJ Platform: a document holding its text in memory and firing listeners on change, written from the plug-in's call sites.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.util.Key;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The text is kept in one StringBuilder, with a line-start table that is rebuilt lazily after each
 * change. Every edit goes through replace, which checks the range, tells listeners before the
 * change, applies it, bumps the stamp, then updates range markers and tells listeners after it.
 * Unlike the platform's document, no edit here requires a write action.
 */
public class DocumentImpl implements Document {
    private static final AtomicLong STAMPS = new AtomicLong(1);

    private final StringBuilder text;
    private final List<DocumentListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<Key<?>, Object> userData = new ConcurrentHashMap<>();
    private final List<RangeMarkerImpl> markers = new CopyOnWriteArrayList<>();
    private int[] lineStarts;
    private volatile boolean readOnly;
    private volatile long modificationStamp = STAMPS.incrementAndGet();

    public DocumentImpl(CharSequence text) {
        this.text = new StringBuilder(normalize(text));
    }

    /**
     * This converts \r\n and lone \r to \n, whereas the platform's DocumentImpl, built this way,
     * rejects text containing \r instead of converting it.
     */
    private static String normalize(CharSequence s) {
        String str = s.toString();
        return str.indexOf('\r') < 0 ? str : str.replace("\r\n", "\n").replace('\r', '\n');
    }

    @Override
    public synchronized String getText() {
        return text.toString();
    }

    @Override
    public CharSequence getCharsSequence() {
        return getText();
    }

    @Override
    public synchronized int getTextLength() {
        return text.length();
    }

    private synchronized int[] lineStarts() {
        if (lineStarts == null) {
            int count = 1;
            for (int i = 0; i < text.length(); i++) if (text.charAt(i) == '\n') count++;
            int[] starts = new int[count];
            int line = 1;
            for (int i = 0; i < text.length(); i++) if (text.charAt(i) == '\n') starts[line++] = i + 1;
            lineStarts = starts;
        }
        return lineStarts;
    }

    @Override
    public int getLineCount() {
        int[] starts = lineStarts();
        // an empty document has no lines; a trailing newline starts an empty last line
        return getTextLength() == 0 ? 0 : starts.length;
    }

    @Override
    public int getLineNumber(int offset) {
        int[] starts = lineStarts();
        if (offset < 0) throw new IndexOutOfBoundsException("Wrong offset: " + offset);
        if (offset > getTextLength()) throw new IndexOutOfBoundsException("Wrong offset: " + offset + ", length: " + getTextLength());
        int index = Arrays.binarySearch(starts, offset);
        return index >= 0 ? index : -index - 2;
    }

    @Override
    public int getLineStartOffset(int line) {
        int[] starts = lineStarts();
        if (line == 0) return 0;
        if (line < 0 || line >= starts.length) throw new IndexOutOfBoundsException("Wrong line: " + line + ", available lines count: " + getLineCount());
        return starts[line];
    }

    @Override
    public int getLineEndOffset(int line) {
        int[] starts = lineStarts();
        if (line == 0 && starts.length == 1) return getTextLength();
        if (line < 0 || line >= starts.length) throw new IndexOutOfBoundsException("Wrong line: " + line + ", available lines count: " + getLineCount());
        return line + 1 < starts.length ? starts[line + 1] - 1 : getTextLength();
    }

    @Override
    public void insertString(int offset, CharSequence s) {
        replace(offset, offset, normalize(s), false);
    }

    @Override
    public void deleteString(int startOffset, int endOffset) {
        replace(startOffset, endOffset, "", false);
    }

    @Override
    public void replaceString(int startOffset, int endOffset, CharSequence s) {
        replace(startOffset, endOffset, normalize(s), false);
    }

    @Override
    public void setText(CharSequence newText) {
        replace(0, getTextLength(), normalize(newText), true);
    }

    private void replace(int start, int end, String newFragment, boolean whole) {
        // A read-only document fails here with IllegalStateException, whereas the platform throws
        // its own read-only modification exception.
        if (readOnly) throw new IllegalStateException("The document is read-only");
        String oldFragment;
        long oldStamp = modificationStamp;
        synchronized (this) {
            if (start < 0 || end > text.length() || start > end) {
                throw new IndexOutOfBoundsException("Wrong range [" + start + ", " + end + ") for length " + text.length());
            }
            oldFragment = text.substring(start, end);
        }
        if (oldFragment.isEmpty() && newFragment.isEmpty()) return;
        DocumentEvent event = new DocumentEvent(this, start, oldFragment, newFragment, oldStamp, whole);
        for (DocumentListener listener : withGlobalListeners()) {
            try {
                listener.beforeDocumentChange(event);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        synchronized (this) {
            text.replace(start, end, newFragment);
            lineStarts = null;
            modificationStamp = STAMPS.incrementAndGet();
        }
        for (RangeMarkerImpl marker : markers) marker.documentChanged(event);
        for (DocumentListener listener : withGlobalListeners()) {
            try {
                listener.documentChanged(event);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /** This document's listeners, then the plugin.xml {@code editorFactoryDocumentListener}s, which hear every document (for the stand-in host). */
    private List<DocumentListener> withGlobalListeners() {
        List<DocumentListener> global = GLOBAL_LISTENERS_EP.getExtensionList();
        if (global.isEmpty()) return listeners;
        List<DocumentListener> all = new java.util.ArrayList<>(listeners);
        all.addAll(global);
        return all;
    }

    private static final com.intellij.openapi.extensions.ExtensionPointName<DocumentListener> GLOBAL_LISTENERS_EP =
        com.intellij.openapi.extensions.ExtensionPointName.create("com.intellij.editorFactoryDocumentListener");

    @Override
    public boolean isWritable() {
        return !readOnly;
    }

    @Override
    public void setReadOnly(boolean isReadOnly) {
        readOnly = isReadOnly;
    }

    @Override
    public long getModificationStamp() {
        return modificationStamp;
    }

    public void setModificationStamp(long stamp) {
        modificationStamp = stamp;
    }

    @Override
    public void addDocumentListener(DocumentListener listener) {
        listeners.add(listener);
    }

    @Override
    public void addDocumentListener(DocumentListener listener, Disposable parentDisposable) {
        listeners.add(listener);
        com.intellij.openapi.util.Disposer.register(parentDisposable, () -> listeners.remove(listener));
    }

    /** Adds a listener that hears changes before the ones added later (editors keep their view in sync first). */
    public void addPriorityDocumentListener(DocumentListener listener) {
        listeners.add(0, listener);
    }

    @Override
    public void removeDocumentListener(DocumentListener listener) {
        listeners.remove(listener);
    }

    @Override
    public RangeMarker createRangeMarker(int startOffset, int endOffset) {
        RangeMarkerImpl marker = new RangeMarkerImpl(this, startOffset, endOffset);
        markers.add(marker);
        return marker;
    }

    void removeMarker(RangeMarkerImpl marker) {
        markers.remove(marker);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getUserData(Key<T> key) {
        return (T) userData.get(key);
    }

    @Override
    public <T> void putUserData(Key<T> key, T value) {
        if (value == null) userData.remove(key);
        else userData.put(key, value);
    }

    @Override
    public String toString() {
        return "DocumentImpl[" + getTextLength() + " chars]";
    }
}
