// Stand-in for the IntelliJ Platform: text with a foreground color for code vision lenses, written from the plug-in's call sites.
package com.intellij.codeInsight.codeVision.ui.model.richText;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.awt.Color;

public class RichText {
    private final StringBuilder text;
    private Color foreColor;

    public RichText() {
        this("");
    }

    public RichText(String text) {
        this.text = new StringBuilder(text);
    }

    public String getText() {
        return text.toString();
    }

    public void append(String more) {
        text.append(more);
    }

    public Color getForeColor() {
        return foreColor;
    }

    public void setForeColor(Color color) {
        this.foreColor = color;
    }

    @Override
    public String toString() {
        return text.toString();
    }
}
