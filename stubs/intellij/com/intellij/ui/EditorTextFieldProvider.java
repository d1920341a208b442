// Stand-in for the IntelliJ Platform: EditorTextFieldProvider, the factory of editor fields for a language, written from the plug-in's call sites.
package com.intellij.ui;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;

public class EditorTextFieldProvider {
    private static final EditorTextFieldProvider INSTANCE = new EditorTextFieldProvider();

    public static EditorTextFieldProvider getInstance() {
        return INSTANCE;
    }

    public EditorTextField getEditorField(Language language, Project project, Iterable<? extends EditorCustomization> features) {
        EditorTextField field = new EditorTextField("", project);
        if (features != null) {
            for (EditorCustomization f : features) field.addCustomization(f);
        }
        return field;
    }
}
