package com.github.cyvotia.lsp

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.FileOpenedSyncListener
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap

/**
 * Global project listener that makes sure that Agent is notified when files are opened/closed/focused
 */
class LSPEditorListener : FileEditorManagerListener, FileOpenedSyncListener {

    companion object {
        // plugin.xml makes one instance per topic, so the open and close listeners share this map.
        private val openedFiles = ConcurrentHashMap<VirtualFile, VirtualFile>()
    }

    override fun fileOpenedSync(
        source: FileEditorManager,
        file: VirtualFile,
        editorsWithProviders: List<FileEditorWithProvider>
    ) {
        // The server is told about the file behind the editor's document, which can differ from
        // the file that was opened.
        val mappedFile = determineFile(source, file)
        openedFiles[file] = mappedFile
        LSPManager.getInstance().notifyDidOpen(source.project, mappedFile)
    }

    override fun fileClosed(source: FileEditorManager, file: VirtualFile) {
        LSPManager.getInstance().notifyDidClose(openedFiles.remove(file) ?: determineFile(source, file))
    }

    override fun selectionChanged(event: FileEditorManagerEvent) {
        // There is no new file when no editor is selected, for example after the last one closes,
        // so there is nothing to focus.
        val file = event.newFile ?: return
        LSPManager.getInstance().notifyDidFocus(event.manager.project, determineFile(event.manager, file))
    }

    /**
     * The file backing the document of the first text editor showing the given file,
     * or the given file itself if there is none.
     */
    private fun determineFile(source: FileEditorManager, file: VirtualFile): VirtualFile = source
        .getEditors(file)
        .filter { it.file == file }
        .filterIsInstance<TextEditor>()
        .map { getVirtualFileFromDocument(it, file) }
        .firstOrNull() ?: file

    /**
     * The backup is used when the document has no backing file.
     */
    private fun getVirtualFileFromDocument(editor: TextEditor, backup: VirtualFile) = FileDocumentManager
        .getInstance()
        .getFile(editor.editor.document) ?: backup
}
