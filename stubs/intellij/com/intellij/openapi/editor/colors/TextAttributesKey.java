// Stand-in for the IntelliJ Platform: the name of text attributes in a color scheme, written from the plug-in's call sites.
package com.intellij.openapi.editor.colors;

import com.intellij.openapi.editor.markup.TextAttributes;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TextAttributesKey implements Comparable<TextAttributesKey> {
    private static final Map<String, TextAttributesKey> KEYS = new ConcurrentHashMap<>();

    private final String externalName;
    private volatile TextAttributes defaultAttributes;
    private final TextAttributesKey fallbackKey;

    private TextAttributesKey(String externalName, TextAttributes defaultAttributes, TextAttributesKey fallbackKey) {
        this.externalName = externalName;
        this.defaultAttributes = defaultAttributes;
        this.fallbackKey = fallbackKey;
    }

    public static TextAttributesKey createTextAttributesKey(String externalName) {
        return KEYS.computeIfAbsent(externalName, n -> new TextAttributesKey(n, null, null));
    }

    public static TextAttributesKey createTextAttributesKey(String externalName, TextAttributes defaultAttributes) {
        TextAttributesKey key = KEYS.computeIfAbsent(externalName, n -> new TextAttributesKey(n, defaultAttributes, null));
        if (defaultAttributes != null) key.defaultAttributes = defaultAttributes;
        return key;
    }

    public static TextAttributesKey createTextAttributesKey(String externalName, TextAttributesKey fallbackAttributeKey) {
        return KEYS.computeIfAbsent(externalName, n -> new TextAttributesKey(n, null, fallbackAttributeKey));
    }

    public String getExternalName() {
        return externalName;
    }

    public TextAttributes getDefaultAttributes() {
        TextAttributes attributes = defaultAttributes;
        if (attributes == null && fallbackKey != null) return fallbackKey.getDefaultAttributes();
        return attributes;
    }

    @Override
    public int compareTo(TextAttributesKey o) {
        return externalName.compareTo(o.externalName);
    }

    @Override
    public String toString() {
        return externalName;
    }
}
