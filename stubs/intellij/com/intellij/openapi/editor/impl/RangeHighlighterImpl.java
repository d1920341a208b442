// Stand-in for the IntelliJ Platform: a highlighter kept by a markup model, written from the plug-in's call sites.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.editor.markup.GutterIconRenderer;
import com.intellij.openapi.editor.markup.HighlighterTargetArea;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.editor.markup.TextAttributes;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RangeHighlighterImpl extends RangeMarkerImpl implements RangeHighlighter {
    private final MarkupModelImpl model;
    private final int layer;
    private final HighlighterTargetArea targetArea;
    private final TextAttributesKey textAttributesKey;
    private volatile TextAttributes textAttributes;
    private volatile GutterIconRenderer gutterIconRenderer;
    private volatile Object errorStripeTooltip;

    RangeHighlighterImpl(MarkupModelImpl model, Document document, int start, int end, int layer,
                         HighlighterTargetArea targetArea, TextAttributesKey key, TextAttributes attributes) {
        super(document, start, end);
        this.model = model;
        this.layer = layer;
        this.targetArea = targetArea;
        this.textAttributesKey = key;
        this.textAttributes = attributes;
    }

    @Override
    public int getLayer() {
        return layer;
    }

    @Override
    public HighlighterTargetArea getTargetArea() {
        return targetArea;
    }

    @Override
    public TextAttributesKey getTextAttributesKey() {
        return textAttributesKey;
    }

    @Override
    public TextAttributes getTextAttributes(EditorColorsScheme scheme) {
        if (textAttributes != null) return textAttributes;
        if (textAttributesKey == null) return null;
        return scheme != null ? scheme.getAttributes(textAttributesKey) : textAttributesKey.getDefaultAttributes();
    }

    @Override
    public void setTextAttributes(TextAttributes textAttributes) {
        this.textAttributes = textAttributes;
        model.changed();
    }

    @Override
    public GutterIconRenderer getGutterIconRenderer() {
        return gutterIconRenderer;
    }

    @Override
    public void setGutterIconRenderer(GutterIconRenderer renderer) {
        this.gutterIconRenderer = renderer;
        model.changed();
    }

    @Override
    public Object getErrorStripeTooltip() {
        return errorStripeTooltip;
    }

    @Override
    public void setErrorStripeTooltip(Object tooltipObject) {
        this.errorStripeTooltip = tooltipObject;
    }

    @Override
    public void dispose() {
        model.removeHighlighter(this);
    }

    void disposeMarker() {
        super.dispose();
    }
}
