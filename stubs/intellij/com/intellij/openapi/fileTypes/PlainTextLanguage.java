// Stand-in for the IntelliJ Platform: the language of plain text, written from the plug-in's call sites.
package com.intellij.openapi.fileTypes;

import com.intellij.lang.Language;

public final class PlainTextLanguage extends Language {
    public static final PlainTextLanguage INSTANCE = new PlainTextLanguage();

    private PlainTextLanguage() {
        super("TEXT");
    }

    @Override
    public String getDisplayName() {
        return "Plain text";
    }
}
