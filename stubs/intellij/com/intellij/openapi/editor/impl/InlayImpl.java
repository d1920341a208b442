// Stand-in for the IntelliJ Platform: an inlay kept by an editor's inlay model and painted by its renderer, written from the plug-in's call sites.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorCustomElementRenderer;
import com.intellij.openapi.editor.Inlay;
import com.intellij.openapi.util.Key;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.awt.Rectangle;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InlayImpl<T extends EditorCustomElementRenderer> extends RangeMarkerImpl implements Inlay<T> {
    private final EditorImpl editor;
    private final Placement placement;
    private final boolean relatesToPrecedingText;
    private final int priority;
    private final T renderer;
    private final Map<Key<?>, Object> userData = new ConcurrentHashMap<>();
    private volatile boolean disposed;
    private volatile Rectangle bounds;
    private volatile int width = -1;
    private volatile int height = -1;

    InlayImpl(EditorImpl editor, int offset, Placement placement, boolean relatesToPrecedingText, int priority, T renderer) {
        super(editor.getDocument(), offset, offset);
        this.editor = editor;
        this.placement = placement;
        this.relatesToPrecedingText = relatesToPrecedingText;
        this.priority = priority;
        this.renderer = renderer;
    }

    @Override
    public Editor getEditor() {
        return editor;
    }

    @Override
    public Placement getPlacement() {
        return placement;
    }

    public int getPriority() {
        return priority;
    }

    @Override
    public int getOffset() {
        return getStartOffset();
    }

    @Override
    public boolean isRelatedToPrecedingText() {
        return relatesToPrecedingText;
    }

    @Override
    public T getRenderer() {
        return renderer;
    }

    @Override
    public int getWidthInPixels() {
        if (width < 0) width = Math.max(0, renderer.calcWidthInPixels(this));
        return width;
    }

    @Override
    public int getHeightInPixels() {
        if (height < 0) height = placement == Placement.INLINE || placement == Placement.AFTER_LINE_END
                                 ? editor.getLineHeight() : Math.max(0, renderer.calcHeightInPixels(this));
        return height;
    }

    /**
     * This gives back a copy of the rectangle last passed to setBounds, or null before one is set,
     * whereas the platform works an inlay's bounds out from the editor's layout.
     */
    @Override
    public Rectangle getBounds() {
        if (!isValid()) return null;
        Rectangle b = bounds;
        return b == null ? null : new Rectangle(b);
    }

    void setBounds(Rectangle bounds) {
        this.bounds = bounds;
    }

    /** Keeps the inlay where its text is: an edit that removes its offset's text does not remove the inlay. */
    @Override
    public void documentChanged(com.intellij.openapi.editor.event.DocumentEvent e) {
        int offset = getStartOffset();
        int changeStart = e.getOffset();
        int changeEnd = changeStart + e.getOldLength();
        int delta = e.getNewLength() - e.getOldLength();
        int newOffset;
        if (changeEnd < offset || (changeEnd == offset && (e.getOldLength() > 0 || !relatesToPrecedingText))) newOffset = offset + delta;
        else if (changeStart < offset) newOffset = changeStart + (relatesToPrecedingText ? e.getNewLength() : 0);
        else newOffset = offset;
        newOffset = Math.max(0, Math.min(newOffset, e.getDocument().getTextLength()));
        setRange(newOffset, newOffset);
    }

    @Override
    public boolean isValid() {
        return !disposed && !editor.isDisposed();
    }

    @Override
    public void update() {
        width = -1;
        height = -1;
        editor.inlaysChanged();
    }

    @Override
    public void repaint() {
        editor.getContentComponent().repaint();
    }

    @Override
    public void dispose() {
        if (disposed) return;
        disposed = true;
        editor.removeInlay(this);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <V> V getUserData(Key<V> key) {
        return (V) userData.get(key);
    }

    @Override
    public <V> void putUserData(Key<V> key, V value) {
        if (value == null) userData.remove(key);
        else userData.put(key, value);
    }

    @Override
    public String toString() {
        return "Inlay[" + placement + " at " + getOffset() + ", " + renderer + "]";
    }
}
