// Stand-in for the IntelliJ Platform: the markup model shared by all editors of a document, written from the plug-in's call sites.
package com.intellij.openapi.editor.impl;

import com.intellij.codeInsight.daemon.impl.JavaSyntaxErrors;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DocumentMarkupModel {
    private static final Key<MarkupModelImpl> KEY = Key.create("DocumentMarkupModel");

    private DocumentMarkupModel() {
    }

    /** Asked for use (create), the model holds the highlighting pass's findings for the current text. */
    public static MarkupModel forDocument(Document document, Project project, boolean create) {
        MarkupModel model = model(document, create);
        if (create) JavaSyntaxErrors.update(document, model);
        return model;
    }

    private static synchronized MarkupModel model(Document document, boolean create) {
        MarkupModelImpl model = document.getUserData(KEY);
        if (model == null && create) {
            model = new MarkupModelImpl(document);
            document.putUserData(KEY, model);
        }
        return model;
    }
}
