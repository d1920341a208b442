// Stand-in for the IntelliJ Platform: an editor color scheme (colors, text attributes, fonts), written from the plug-in's call sites.
package com.intellij.openapi.editor.colors;

import com.intellij.openapi.editor.markup.TextAttributes;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.awt.Color;
import java.awt.Font;

public interface EditorColorsScheme {
    String getName();

    Color getColor(ColorKey key);

    void setColor(ColorKey key, Color color);

    TextAttributes getAttributes(TextAttributesKey key);

    void setAttributes(TextAttributesKey key, TextAttributes attributes);

    Color getDefaultBackground();

    Color getDefaultForeground();

    Font getFont(EditorFontType key);

    String getEditorFontName();

    int getEditorFontSize();
}
