// Stand-in for the IntelliJ Platform: a place in a file to open an editor at, written from the plug-in's call sites.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public class OpenFileDescriptor {
    private final Project project;
    private final VirtualFile file;
    private final int line;
    private final int column;
    private final int offset;

    public OpenFileDescriptor(Project project, VirtualFile file, int line, int column) {
        this.project = project;
        this.file = file;
        this.line = line;
        this.column = column;
        this.offset = -1;
    }

    public OpenFileDescriptor(Project project, VirtualFile file, int offset) {
        this.project = project;
        this.file = file;
        this.line = -1;
        this.column = -1;
        this.offset = offset;
    }

    public OpenFileDescriptor(Project project, VirtualFile file) {
        this(project, file, -1);
    }

    public Project getProject() {
        return project;
    }

    public VirtualFile getFile() {
        return file;
    }

    public int getLine() {
        return line;
    }

    public int getColumn() {
        return column;
    }

    public int getOffset() {
        return offset;
    }

    /** The target offset as a range marker in the file's document (null for a file without a document). */
    public @org.jetbrains.annotations.Nullable com.intellij.openapi.editor.RangeMarker getRangeMarker() {
        com.intellij.openapi.editor.Document document = FileDocumentManager.getInstance().getDocument(file);
        if (document == null) return null;
        int target = offset;
        if (target < 0 && line >= 0 && document.getTextLength() > 0) {
            int l = Math.min(line, Math.max(0, document.getLineCount() - 1));
            target = Math.min(document.getLineStartOffset(l) + Math.max(0, column), document.getLineEndOffset(l));
        }
        target = Math.max(0, Math.min(target, document.getTextLength()));
        return document.createRangeMarker(target, target);
    }

    public void navigate(boolean requestFocus) {
        // Always opens an editor, with no check that the target can still be navigated to; the
        // platform checks that first and can show a directory in the project view instead.
        FileEditorManager.getInstance(project).openEditor(this, requestFocus);
    }

}
