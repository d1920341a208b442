// Stand-in for the IntelliJ Platform: colors and font style for a range of text, written from the plug-in's call sites.
package com.intellij.openapi.editor.markup;

import org.jetbrains.annotations.Nullable;

import java.awt.Color;
import java.awt.Font;
import java.util.Objects;

public class TextAttributes implements Cloneable {
    public static final TextAttributes ERASE_MARKER = new TextAttributes();

    private Color foregroundColor;
    private Color backgroundColor;
    private Color effectColor;
    private EffectType effectType;
    private int fontType = Font.PLAIN;
    private Color errorStripeColor;

    public TextAttributes() {
    }

    public TextAttributes(Color foregroundColor, Color backgroundColor, Color effectColor,
                          EffectType effectType, int fontType) {
        this.foregroundColor = foregroundColor;
        this.backgroundColor = backgroundColor;
        this.effectColor = effectColor;
        this.effectType = effectType;
        this.fontType = fontType;
    }

    public void setForegroundColor(Color color) {
        foregroundColor = color;
    }

    public Color getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(Color color) {
        backgroundColor = color;
    }

    public Color getEffectColor() {
        return effectColor;
    }

    public EffectType getEffectType() {
        return effectType;
    }

    /** The colour of this range's mark on the editor's scroll-bar stripe. */
    public Color getErrorStripeColor() {
        return errorStripeColor;
    }

    public void setErrorStripeColor(Color color) {
        errorStripeColor = color;
    }

    public boolean isEmpty() {
        return foregroundColor == null && backgroundColor == null && effectColor == null && fontType == Font.PLAIN;
    }

    @Override
    public TextAttributes clone() {
        TextAttributes copy = new TextAttributes(foregroundColor, backgroundColor, effectColor, effectType, fontType);
        copy.errorStripeColor = errorStripeColor;
        return copy;
    }

    /**
     * Equality and the hash here leave out the error-stripe colour, so two attributes that differ
     * only in it are equal; in the platform that colour is part of the compared attributes.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TextAttributes)) return false;
        TextAttributes t = (TextAttributes) o;
        return Objects.equals(foregroundColor, t.foregroundColor) && Objects.equals(backgroundColor, t.backgroundColor)
               && Objects.equals(effectColor, t.effectColor) && effectType == t.effectType && fontType == t.fontType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(foregroundColor, backgroundColor, effectColor, effectType, fontType);
    }
}
