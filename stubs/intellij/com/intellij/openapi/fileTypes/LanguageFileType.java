// Stand-in for the IntelliJ Platform: a text file type belonging to a language, written from the plug-in's call sites.
package com.intellij.openapi.fileTypes;

import com.intellij.lang.Language;
import org.jetbrains.annotations.NotNull;

public abstract class LanguageFileType implements FileType {
    private final Language language;

    protected LanguageFileType(Language language) {
        this.language = language;
    }

    public final Language getLanguage() {
        return language;
    }

    @Override
    public final boolean isBinary() {
        return false;
    }

    @Override
    public javax.swing.Icon getIcon() {
        return FileTypeManager.BLANK_ICON;
    }
}
