// Stand-in for the IntelliJ Platform: the name of a color in a color scheme, written from the plug-in's call sites.
package com.intellij.openapi.editor.colors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.awt.Color;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ColorKey implements Comparable<ColorKey> {
    private static final Map<String, ColorKey> KEYS = new ConcurrentHashMap<>();

    private final String externalName;
    private final Color defaultColor;

    private ColorKey(String externalName, Color defaultColor) {
        this.externalName = externalName;
        this.defaultColor = defaultColor;
    }

    public static ColorKey createColorKey(String externalName) {
        return createColorKey(externalName, null);
    }

    public static ColorKey createColorKey(String externalName, Color defaultColor) {
        return KEYS.computeIfAbsent(externalName, n -> new ColorKey(n, defaultColor));
    }

    public String getExternalName() {
        return externalName;
    }

    public Color getDefaultColor() {
        return defaultColor;
    }

    @Override
    public int compareTo(ColorKey o) {
        return externalName.compareTo(o.externalName);
    }

    @Override
    public String toString() {
        return externalName;
    }
}
