/*
 * Builds a clickable label for a file edit reference, showing the file's icon, name and line
 * range. It resolves the reference's URI to a virtual file on the default dispatcher and reads the
 * icon under a read action. Clicking the label opens the file at the range's start line on the
 * EDT. If the file no longer exists or opening fails, the label's contents are replaced with a
 * warning.
 */
package com.github.cyvotia.agent.edit.message.workingSet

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
import javax.swing.Icon
import javax.swing.JLabel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Returns null when the project is disposed or the URI resolves to no file, so the caller adds
 * nothing. runBlocking holds the calling thread until the lookup finishes.
 */
fun FileEditReferenceComponent(project: Project, reference: FileEditReference): EditReferenceComponent? {
    if (project.isDisposed) {
        return null
    }

    return runBlocking {
        val virtualFile = reference.toVirtualFile()
            ?: return@runBlocking null
        val icon = virtualFile.getIcon(project)
        val text = reference.text(virtualFile.name)

        EditReferenceComponent(
            icon = icon,
            component = javax.swing.JLabel(text),
            onClick = { component ->
                runOnEdt {
                    // Existence is checked at click time because the file may be deleted after the
                    // label was built.
                    if (!virtualFile.exists()) {
                        component.setMissingReference()
                        return@runOnEdt
                    }
                    try {
                        // The !! turns a null editor result into an exception, so the catch below
                        // also shows the missing-reference state.
                        FileEditorManager
                            .getInstance(project)
                            .openEditor(
                                referenceFileDescriptor(project, virtualFile, reference.range),
                                true
                            )!!
                    } catch (e: Throwable) {
                        component.setMissingReference()
                    }
                }
            },
        )
    }
}

private suspend fun FileEditReference.toVirtualFile(): VirtualFile? {
    return withContext(Dispatchers.Default) {
        uri.toVirtualFileByUrlOrNull()
    }
}

private suspend fun VirtualFile.getIcon(project: Project): Icon {
    return readAction {
        // The icon falls back from the PSI file icon to the file type icon, then to a generic
        // icon.
        PsiManager.getInstance(project).findFile(this)?.getIcon(0)
            ?: fileType.icon
            ?: AllIcons.FileTypes.Any_type
    }
}

private fun FileEditReference.text(fileName: String): String {
    val rangeLabel = if (range == null) {
        ""
    } else {
        " [${range.start.line + 1}:${range.end.line + 1}]"
    }

    return "$fileName$rangeLabel"
}

private fun referenceFileDescriptor(project: Project, file: VirtualFile, range: FileEditReferenceRange?): OpenFileDescriptor {
    return OpenFileDescriptor(project, file, range?.start?.line ?: 0, 0)
}

private fun EditReferenceComponent.setMissingReference() {
    // Clears the existing icon and text before the warning row is added.
    removeAll()
    add(JLabel(AllIcons.General.Warning))
    add(JLabel("(Missing) Missing reference").apply {
        foreground = Style.Colors.SECONDARY_TEXT
    })
    update()
}
