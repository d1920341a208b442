// Stand-in for the IntelliJ Platform: a file editor together with the provider that made it, written from the plug-in's call sites.
package com.intellij.openapi.fileEditor.ex;

import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorProvider;
import org.jetbrains.annotations.NotNull;

public final class FileEditorWithProvider {
    private final FileEditor fileEditor;
    private final FileEditorProvider provider;

    public FileEditorWithProvider(FileEditor fileEditor, FileEditorProvider provider) {
        this.fileEditor = fileEditor;
        this.provider = provider;
    }

    public FileEditor getFileEditor() {
        return fileEditor;
    }

    public FileEditorProvider getProvider() {
        return provider;
    }

    public FileEditor component1() {
        return fileEditor;
    }

    public FileEditorProvider component2() {
        return provider;
    }
}
