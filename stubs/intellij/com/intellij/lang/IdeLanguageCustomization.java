// Stand-in for the IntelliJ Platform: the primary languages of this IDE, written from the plug-in's call sites.
package com.intellij.lang;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public class IdeLanguageCustomization {
    private static final IdeLanguageCustomization INSTANCE = new IdeLanguageCustomization();

    public static IdeLanguageCustomization getInstance() {
        return INSTANCE;
    }

    public List<Language> getPrimaryIdeLanguages() {
        List<Language> result = new ArrayList<>();
        for (String id : new String[]{"JAVA", "kotlin"}) {
            Language language = Language.findLanguageByID(id);
            if (language != null) result.add(language);
        }
        return result;
    }
}
