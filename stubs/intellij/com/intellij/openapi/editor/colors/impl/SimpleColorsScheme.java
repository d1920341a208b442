// Stand-in for the IntelliJ Platform: a color scheme following the Swing look and feel, written from the plug-in's call sites.
package com.intellij.openapi.editor.colors.impl;

import com.intellij.openapi.editor.colors.ColorKey;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.colors.EditorFontType;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.editor.markup.TextAttributes;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.UIManager;
import java.awt.Color;
import java.awt.Font;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SimpleColorsScheme implements EditorColorsScheme {
    private final String name;
    private final Map<ColorKey, Color> colors = new ConcurrentHashMap<>();
    private final Map<TextAttributesKey, TextAttributes> attributes = new ConcurrentHashMap<>();
    /**
     * The font name and size are fixed at these values, since this stub has no setters for them.
     */
    private String fontName = Font.MONOSPACED;
    private int fontSize = 13;

    public SimpleColorsScheme(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Color getColor(ColorKey key) {
        Color color = colors.get(key);
        return color != null ? color : key.getDefaultColor();
    }

    @Override
    public void setColor(ColorKey key, Color color) {
        if (color == null) colors.remove(key);
        else colors.put(key, color);
    }

    @Override
    public TextAttributes getAttributes(TextAttributesKey key) {
        TextAttributes own = attributes.get(key);
        return own != null ? own : key.getDefaultAttributes();
    }

    @Override
    public void setAttributes(TextAttributesKey key, TextAttributes value) {
        if (value == null) attributes.remove(key);
        else attributes.put(key, value);
    }

    @Override
    public Color getDefaultBackground() {
        // The background comes from the Swing look and feel, falling back to white; the platform's
        // schemes take it from their own text attributes instead, so setAttributes never changes
        // it here.
        Color c = UIManager.getColor("TextArea.background");
        return c != null ? c : Color.WHITE;
    }

    @Override
    public Color getDefaultForeground() {
        Color c = UIManager.getColor("TextArea.foreground");
        return c != null ? c : Color.BLACK;
    }

    @Override
    public Font getFont(EditorFontType key) {
        return new Font(fontName, key.getStyle(), fontSize);
    }

    @Override
    public String getEditorFontName() {
        return fontName;
    }

    @Override
    public int getEditorFontSize() {
        return fontSize;
    }

}
