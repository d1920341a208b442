/*
 * Adapts an IntelliJ project to this package's Project interface. It lists open files, forwards
 * editor open and close events, and defers actions until the project is initialized. Every
 * EditorFile comes from editorFile, which reads the URI and timestamp once, when the object is
 * built. It reads the initial visible range only when asked, which only the open event does.
 * Because this is a data class, two wrappers are equal when they wrap the same project.
 */
package com.github.cyvotia.chat.contentExclusion

import com.github.cyvotia.platform.utils.LogicalPositionRange
import com.github.cyvotia.platform.utils.uri
import com.github.cyvotia.platform.utils.visibleLogicalPositionRange
import com.github.cyvotia.platform.utils.runOnEdt
import com.github.cyvotia.platform.utils.runWhenInitialized
import com.github.cyvotia.platform.utils.subscribe
import com.intellij.openapi.editor.event.VisibleAreaListener
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.vfs.VirtualFile
import java.time.Instant

/**
 * Wraps a platform project as a [Project].
 * @property project The project to wrap
 */
internal data class PlatformProjectWrapper(
    private val project: com.intellij.openapi.project.Project
) : Project {
    override val allOpenFiles: List<EditorFile>
        get() {
            val fileEditorManager = FileEditorManager.getInstance(project)
            // Unlike the event listener, this list does not skip binary files.
            return fileEditorManager.openFiles.map { editorFile(it, fileEditorManager) }
        }

    override fun addFileListener(listener: FileListener) {
        project.subscribe(
            FileEditorManagerListener.FILE_EDITOR_MANAGER,
            object : FileEditorManagerListener {
                override fun fileOpened(source: FileEditorManager, file: VirtualFile) {
                    // Ignore binary files
                    if (file.fileType.isBinary) return
                    // The initial range comes from the manager's selected text editor, which is
                    // not looked up by this file.
                    listener.fileOpened(editorFile(file, source, true))
                }

                override fun fileClosed(source: FileEditorManager, file: VirtualFile) {
                    if (file.fileType.isBinary) return
                    // Closed files carry a null initial range.
                    listener.fileClosed(editorFile(file, source))
                }
            }
        )
    }

    private fun editorFile(file: VirtualFile, fileEditorManager: FileEditorManager, getInitialVisibleRange: Boolean = false): EditorFile {
        return object : EditorFile {
            override val uri = file.uri
            override val modifiedAt =
                try {
                    // timeStamp is read as epoch milliseconds; for example, 0 gives Instant.EPOCH.
                    Instant.ofEpochMilli(file.timeStamp)
                } catch (e: Throwable) {
                    // Fall back to the epoch when the timestamp can't be read
                    Instant.EPOCH
                }

            override val initialVisibleRange =
                if (getInitialVisibleRange) {
                    fileEditorManager.selectedTextEditor?.visibleLogicalPositionRange
                } else {
                    null
                }

            override fun addVisibleRangeListener(listener: (LogicalPositionRange) -> Unit) {
                runOnEdt {
                    // Only editors that exist when this runs get a listener. A file shown in two
                    // text editors reports ranges from both.
                    fileEditorManager.getEditors(file).forEach { editor ->
                        if (editor is TextEditor) {
                            editor.editor.scrollingModel.addVisibleAreaListener(
                                VisibleAreaListener { event ->
                                    val visibleLogicalPositionRange = event.editor.visibleLogicalPositionRange ?: return@VisibleAreaListener
                                    listener(visibleLogicalPositionRange)
                                }
                            )
                        }
                    }
                }
            }
        }
    }

    override fun runWhenInitialized(action: () -> Unit) {
        project.runWhenInitialized { action() }
    }
}
