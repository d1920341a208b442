// Stand-in for the IntelliJ Platform: the inserted completion item's place in the document, written from the plug-in's call sites.
package com.intellij.codeInsight.completion;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InsertionContext {
    private final Editor editor;
    private final PsiFile file;
    private final int startOffset;
    private final int tailOffset;

    public InsertionContext(Editor editor, PsiFile file, int startOffset, int tailOffset) {
        this.editor = editor;
        this.file = file;
        this.startOffset = startOffset;
        this.tailOffset = tailOffset;
    }

    public Editor getEditor() {
        return editor;
    }

    public Document getDocument() {
        return editor.getDocument();
    }

    public PsiFile getFile() {
        return file;
    }

    public Project getProject() {
        return editor.getProject();
    }

    public int getStartOffset() {
        return startOffset;
    }

    /**
     * Fixed at construction, whereas the platform's tail offset follows later edits to the
     * document.
     */
    public int getTailOffset() {
        return tailOffset;
    }
}
