/*
 * Opens the IDE's idea.log from the platform log directory in an editor for the given project,
 * scrolled to its end. The refreshing file lookup runs on a pooled thread, and opening the editor
 * is then handed back to the UI thread with invokeLater.
 */
package com.github.cyvotia.platform.utils

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.editor.ex.util.EditorUtil
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import java.io.File

fun openIdeaLog(project: Project) {
    val logPath = File(PathManager.getLogPath(), "idea.log").path
    ApplicationManager.getApplication().executeOnPooledThread {
        // Refreshes the virtual file system so a log file that exists on disk can be found; if
        // none is found, nothing opens.
        val logFile = LocalFileSystem.getInstance().refreshAndFindFileByPath(logPath) ?: return@executeOnPooledThread
        ApplicationManager.getApplication().invokeLater {
            val descriptor = OpenFileDescriptor(project, logFile)
            val editor = FileEditorManager.getInstance(project).openTextEditor(descriptor, true)
            editor?.let { EditorUtil.scrollToTheEnd(it) }
        }
    }
}
