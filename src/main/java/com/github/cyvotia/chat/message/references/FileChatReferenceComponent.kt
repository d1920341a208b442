/*
 * Builds a clickable chat chip for a file reference. It resolves the reference URI to a virtual
 * file off the UI thread, picks an icon under a read action, and labels the chip with the file
 * name plus a one-based line span. A click opens the file at the range's start line on the EDT. If
 * the file no longer exists or opening fails, the chip's contents are replaced with a warning.
 */
package com.github.cyvotia.chat.message.references

import com.github.cyvotia.platform.utils.runOnEdt
import com.github.cyvotia.platform.utils.toVirtualFileByUrlOrNull
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.component.update
import com.intellij.icons.AllIcons
import com.intellij.openapi.application.readAction
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import javax.swing.JLabel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

fun FileChatReferenceComponent(project: Project, reference: FileChatReference): ChatReferenceComponent? {
    if (project.isDisposed) return null
    // runBlocking holds the caller until the file lookup and icon lookup finish. The result is
    // null when the project is disposed or the URI maps to no file.
    return runBlocking {
        val file = toVirtualFile(reference) ?: return@runBlocking null
        val icon = getIcon(file, project)
        val text = text(reference, file.name)
        ChatReferenceComponent(icon, text) {
            runOnEdt {
                if (!file.exists()) {
                    setMissingReference(it)
                } else {
                    try {
                        val descriptor = referenceFileDescriptor(
                            project = project,
                            file = file,
                            range = reference.range,
                        )
                        // checkNotNull turns a null editor into an exception, so the catch below
                        // shows the missing state for that case too.
                        checkNotNull(FileEditorManager.getInstance(project).openEditor(descriptor, true))
                    } catch (_: Throwable) {
                        setMissingReference(it)
                    }
                }
            }
            // The click handler ends with an explicit Unit rather than returning whatever runOnEdt
            // yields.
            Unit
        }
    }
}

private suspend fun toVirtualFile(reference: FileChatReference) = withContext(Dispatchers.Default) {
    reference.uri.toVirtualFileByUrlOrNull()
}

private suspend fun getIcon(file: VirtualFile, project: Project) = readAction {
    // Icon fallback order is the PSI file icon, then the file-type icon, then a generic file icon.
    PsiManager.getInstance(project).findFile(file)?.getIcon(0) ?: file.fileType.icon ?: AllIcons.FileTypes.Any_type
}

private fun text(reference: FileChatReference, fileName: String): String = reference.range?.let {
    "$fileName [${it.start.line + 1}:${it.end.line + 1}]"
} ?: fileName

private fun referenceFileDescriptor(
    project: Project,
    file: VirtualFile,
    range: FileChatReferenceRange?,
): OpenFileDescriptor {
    // Only the start line is used and the column is always 0. With no range, the file opens at its
    // first line.
    val line = range?.start?.line ?: 0
    val character = 0
    return OpenFileDescriptor(project, file, line, character)
}

/**
 * Clears every child of the chip before adding the warning, then refreshes the chip via update.
 */
private fun setMissingReference(referenceComponent: ChatReferenceComponent) {
    referenceComponent.removeAll()
    referenceComponent.add(JLabel(AllIcons.General.Warning))
    referenceComponent.add(JLabel("(Missing) Missing reference").apply {
        foreground = Style.Colors.SECONDARY_TEXT
    })
    referenceComponent.update()
}
