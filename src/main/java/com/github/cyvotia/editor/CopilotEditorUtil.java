package com.github.cyvotia.editor;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CopilotEditorUtil {
  private CopilotEditorUtil() {
  }

  /**
   * True when the editor is the selected text editor of its project, i.e. the one the user types
   * in (not a preview, console or diff side).
   */
  public static boolean isSelectedEditor(@NotNull Editor editor) {
    Project project = editor.getProject();
    if (project == null || project.isDisposed()) {
      return false;
    }
    return getSelectedEditorSafely(project) == editor;
  }

  /**
   * The selected text editor of the project, or null when there is none or the project is being
   * disposed.
   */
  @Nullable
  public static Editor getSelectedEditorSafely(@NotNull Project project) {
    if (project.isDisposed()) {
      return null;
    }
    try {
      return FileEditorManager.getInstance(project).getSelectedTextEditor();
    } catch (RuntimeException e) {
      // services may already be gone while the project closes
      return null;
    }
  }

  /**
   * The stamp changes with every modification of the document; it serves as the LSP document
   * version.
   */
  public static long getDocumentModificationStamp(@NotNull Document document) {
    return document.getModificationStamp();
  }
}
