// Stand-in for the IntelliJ Platform: a listener told synchronously when a file's editors are opened, written from the plug-in's call sites.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.messages.Topic;
import org.jetbrains.annotations.NotNull;

import java.util.EventListener;
import java.util.List;

public interface FileOpenedSyncListener extends EventListener {
    Topic<FileOpenedSyncListener> TOPIC = Topic.create("file opened sync", FileOpenedSyncListener.class);

    default void fileOpenedSync(FileEditorManager source, VirtualFile file, List<FileEditorWithProvider> editorsWithProviders) {
    }
}
