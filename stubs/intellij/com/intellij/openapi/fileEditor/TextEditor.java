// Stand-in for the IntelliJ Platform: a file editor showing text in an Editor, written from the plug-in's call sites.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Editor;
import org.jetbrains.annotations.NotNull;

public interface TextEditor extends FileEditor {
    Editor getEditor();
}
