// Stand-in for the IntelliJ Platform: a markup model keeping highlighters of one document, written from the plug-in's call sites.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.editor.markup.HighlighterTargetArea;
import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.editor.markup.TextAttributes;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MarkupModelImpl implements MarkupModel {
    private final Document document;
    private final List<RangeHighlighterImpl> highlighters = new CopyOnWriteArrayList<>();
    private final List<Runnable> changeListeners = new CopyOnWriteArrayList<>();

    public MarkupModelImpl(Document document) {
        this.document = document;
    }

    /** Called when highlighters are added, removed or changed (editors repaint). */
    public void addChangeListener(Runnable listener) {
        changeListeners.add(listener);
    }

    public void removeChangeListener(Runnable listener) {
        changeListeners.remove(listener);
    }

    void changed() {
        for (Runnable listener : changeListeners) listener.run();
    }

    @Override
    public Document getDocument() {
        return document;
    }

    private RangeHighlighterImpl add(int start, int end, int layer, TextAttributesKey key, TextAttributes attributes, HighlighterTargetArea area) {
        int length = document.getTextLength();
        int s = Math.max(0, Math.min(start, length));
        int e = Math.max(s, Math.min(end, length));
        RangeHighlighterImpl highlighter = new RangeHighlighterImpl(this, document, s, e, layer, area, key, attributes);
        // Only a DocumentImpl moves highlighters; on any other Document a highlighter keeps its
        // offsets through edits, unlike the platform, where highlighters follow edits in any
        // document.
        if (document instanceof DocumentImpl) {
            // the document moves the range with edits
            RangeMarkerHolder.track((DocumentImpl) document, highlighter);
        }
        highlighters.add(highlighter);
        changed();
        return highlighter;
    }

    @Override
    public RangeHighlighter addRangeHighlighter(int startOffset, int endOffset, int layer, TextAttributes textAttributes,
                                                         HighlighterTargetArea targetArea) {
        return add(startOffset, endOffset, layer, null, textAttributes, targetArea);
    }

    @Override
    public RangeHighlighter addRangeHighlighter(TextAttributesKey textAttributesKey, int startOffset, int endOffset, int layer,
                                                         HighlighterTargetArea targetArea) {
        return add(startOffset, endOffset, layer, textAttributesKey, null, targetArea);
    }

    @Override
    public RangeHighlighter addLineHighlighter(TextAttributesKey textAttributesKey, int line, int layer) {
        int start = lineStart(line);
        return add(start, lineEnd(line), layer, textAttributesKey, null, HighlighterTargetArea.LINES_IN_RANGE);
    }

    @Override
    public RangeHighlighter addLineHighlighter(int line, int layer, TextAttributes textAttributes) {
        return add(lineStart(line), lineEnd(line), layer, null, textAttributes, HighlighterTargetArea.LINES_IN_RANGE);
    }

    /**
     * A line past the end is clamped to the last line and a negative line gives offset 0, where
     * the platform throws IndexOutOfBoundsException for a line outside the document.
     */
    private int lineStart(int line) {
        if (document.getTextLength() == 0 || line < 0) return 0;
        return document.getLineStartOffset(Math.min(line, Math.max(0, document.getLineCount() - 1)));
    }

    private int lineEnd(int line) {
        if (document.getTextLength() == 0 || line < 0) return 0;
        return document.getLineEndOffset(Math.min(line, Math.max(0, document.getLineCount() - 1)));
    }

    @Override
    public void removeHighlighter(RangeHighlighter rangeHighlighter) {
        if (rangeHighlighter instanceof RangeHighlighterImpl && highlighters.remove(rangeHighlighter)) {
            ((RangeHighlighterImpl) rangeHighlighter).disposeMarker();
            changed();
        }
    }

    @Override
    public void removeAllHighlighters() {
        for (RangeHighlighterImpl h : highlighters) h.disposeMarker();
        highlighters.clear();
        changed();
    }

    @Override
    public RangeHighlighter [] getAllHighlighters() {
        return highlighters.stream().filter(RangeMarkerImpl::isValid).toArray(RangeHighlighter[]::new);
    }
}
