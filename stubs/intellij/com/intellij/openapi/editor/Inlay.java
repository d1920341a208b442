// Stand-in for the IntelliJ Platform: an element drawn inside editor text by its renderer, written from the plug-in's call sites.
package com.intellij.openapi.editor;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.UserDataHolder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.awt.Rectangle;

public interface Inlay<T extends EditorCustomElementRenderer> extends Disposable, UserDataHolder {
    enum Placement { INLINE, ABOVE_LINE, BELOW_LINE, AFTER_LINE_END }

    Editor getEditor();

    Placement getPlacement();

    int getOffset();

    boolean isRelatedToPrecedingText();

    T getRenderer();

    int getWidthInPixels();

    int getHeightInPixels();

    Rectangle getBounds();

    boolean isValid();

    void update();

    void repaint();
}
