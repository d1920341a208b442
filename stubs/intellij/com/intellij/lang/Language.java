// Stand-in for the IntelliJ Platform: a language known to the IDE, registered by id, written from the plug-in's call sites.
package com.intellij.lang;

import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.fileTypes.LanguageFileType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class Language {
    private static final Map<String, Language> REGISTRY = new ConcurrentHashMap<>();

    public static final Language ANY = new Language("") {
    };

    private final String id;
    private final Language baseLanguage;

    protected Language(String id) {
        this(null, id);
    }

    protected Language(Language baseLanguage, String id) {
        this.id = id;
        this.baseLanguage = baseLanguage;
        if (id.isEmpty()) return;
        // A second language whose id is already held by a language that is not the generic
        // file-type one is silently ignored here, and the first stays registered; the IntelliJ
        // Platform instead reports a duplicate id as an error.
        Language existing = REGISTRY.get(id);
        // a language of a plug-in replaces the generic one made from the file-type table
        if (existing == null || existing instanceof FileTypeManager.GenericLanguage) REGISTRY.put(id, this);
    }

    public static Language findLanguageByID(String id) {
        if (id == null) return null;
        FileTypeManager.getInstance();
        return REGISTRY.get(id);
    }

    public static Collection<Language> getRegisteredLanguages() {
        FileTypeManager.getInstance();
        return Collections.unmodifiableCollection(new ArrayList<>(REGISTRY.values()));
    }

    public String getID() {
        return id;
    }

    public String getDisplayName() {
        return id;
    }

    public Language getBaseLanguage() {
        return baseLanguage;
    }

    public LanguageFileType getAssociatedFileType() {
        return FileTypeManager.getInstance().findFileTypeByLanguage(this);
    }

    @Override
    public String toString() {
        return "Language: " + id;
    }
}
