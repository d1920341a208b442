// Stand-in for the IntelliJ Platform: the plain text file type, written from the plug-in's call sites.
package com.intellij.openapi.fileTypes;

import org.jetbrains.annotations.NotNull;

public final class PlainTextFileType extends LanguageFileType {
    public static final PlainTextFileType INSTANCE = new PlainTextFileType();

    private PlainTextFileType() {
        super(PlainTextLanguage.INSTANCE);
    }

    @Override
    public String getName() {
        return "PLAIN_TEXT";
    }

    @Override
    public String getDescription() {
        return "Plain text";
    }

    @Override
    public String getDefaultExtension() {
        return "txt";
    }
}
