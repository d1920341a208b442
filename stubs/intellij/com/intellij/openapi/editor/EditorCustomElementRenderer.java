// Stand-in for the IntelliJ Platform: what draws an inlay and gives its size, written from the plug-in's call sites.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.markup.TextAttributes;
import org.jetbrains.annotations.NotNull;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

public interface EditorCustomElementRenderer {
    int calcWidthInPixels(Inlay<?> inlay);

    default int calcHeightInPixels(Inlay<?> inlay) {
        return inlay.getEditor().getLineHeight();
    }

    default void paint(Inlay<?> inlay, Graphics2D g, Rectangle2D targetRegion, TextAttributes textAttributes) {
    }
}
