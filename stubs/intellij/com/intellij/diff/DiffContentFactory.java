// Stand-in for the IntelliJ Platform: the factory of diff contents from text or documents, written from the plug-in's call sites.
package com.intellij.diff;

import com.intellij.diff.contents.DocumentContent;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;

public class DiffContentFactory {
    private static final DiffContentFactory INSTANCE = new DiffContentFactory();

    public static DiffContentFactory getInstance() { return INSTANCE; }

    public DocumentContent create(Project project, String text, FileType type) {
        return new DocumentContent(text, type, null);
    }

    public DocumentContent create(Project project, Document document, FileType type) {
        return new DocumentContent(document, type, null);
    }
}
