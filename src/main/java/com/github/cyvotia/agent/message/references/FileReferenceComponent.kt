/*
 * Shows a chip for a file reference, optionally at a position. from() resolves the URI and takes
 * the start line and character of the reference range. A click opens the file in an editor at that
 * position. If the file is gone or opening throws, the chip's content is replaced by a warning
 * row. Under a read action, the icon comes from the PSI file, then the file type, then a generic
 * icon.
 */
package com.github.cyvotia.agent.message.references

import com.github.cyvotia.chat.message.references.FileChatReference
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

import java.awt.event.MouseEvent

import javax.swing.Icon
import javax.swing.JLabel

import kotlinx.coroutines.runBlocking

class FileReferenceComponent(
    private val project: Project,
    private val file: VirtualFile,
    private val line: Int?,
    private val character: Int?
) : AbstractReferenceComponent(getIcon(file, project), file.name) {

    init {
        initialize()
    }

    override fun mouseClicked(e: MouseEvent) {
        runOnEdt {
            // The check runs on every click, since the file can be deleted after the chip was
            // built.
            if (!file.exists()) {
                setMissingReference()
                return@runOnEdt
            }

            try {
                FileEditorManager
                    .getInstance(project)
                    .openEditor(OpenFileDescriptor(project, file, line ?: 0, character ?: 0), true)
            } catch (e: Throwable) {
                setMissingReference()
            }
        }
    }

    private fun setMissingReference() {
        // removeAll drops the icon and name labels but keeps the hover listener. The new labels
        // get no GridBag constraints, so they sit side by side in the next default cells.
        this.removeAll()
        this.add(JLabel(AllIcons.General.Warning))
        this.add(JLabel("(Missing) Missing reference")
            .apply { foreground = Style.Colors.SECONDARY_TEXT })
        update(this)
    }

    companion object {

        fun from(project: Project, reference: FileChatReference): FileReferenceComponent? {
            val file = reference.uri.toVirtualFileByUrlOrNull()
            if (file === null) {
                return null
            }

            // If the range or its start is null, line and character stay null and a click opens at
            // 0,0.
            return FileReferenceComponent(project, file, reference.range?.start?.line, reference.range?.start?.character)
        }

    }

}

private fun getIcon(file: VirtualFile, project: Project): Icon {
    return runBlocking {
        readAction {
            PsiManager.getInstance(project).findFile(file)?.getIcon(0)
                ?: file.fileType.icon
                ?: AllIcons.FileTypes.Any_type
        }
    }
}
