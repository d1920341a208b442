// Stand-in for the IntelliJ Platform: text measuring for editor fonts, written from the plug-in's call sites.
package com.intellij.openapi.editor.impl.view;

import org.jetbrains.annotations.NotNull;

import java.awt.FontMetrics;

public class FontLayoutService {
    private static final FontLayoutService INSTANCE = new FontLayoutService();

    public static FontLayoutService getInstance() {
        return INSTANCE;
    }

    public float charWidth2D(FontMetrics fontMetrics, int codePoint) {
        return (float) fontMetrics.getFont().getStringBounds(new String(Character.toChars(codePoint)), fontMetrics.getFontRenderContext()).getWidth();
    }

    public int charWidth(FontMetrics fontMetrics, char c) {
        return fontMetrics.charWidth(c);
    }

    public int getHeight(FontMetrics fontMetrics) {
        return fontMetrics.getHeight();
    }

    public int getAscent(FontMetrics fontMetrics) {
        return fontMetrics.getAscent();
    }

    public int getDescent(FontMetrics fontMetrics) {
        return fontMetrics.getDescent();
    }
}
