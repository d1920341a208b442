/*
 * Shows a chip for a directory reference. from() resolves the reference URI to a VirtualFile and
 * builds the chip only for an existing directory. The chip shows the folder icon and the directory
 * name, with the full path as its tooltip.
 */
package com.github.cyvotia.agent.message.references

import com.github.cyvotia.chat.message.references.DirectoryChatReference
import com.github.cyvotia.platform.utils.toVirtualFileByUrlOrNull
import com.intellij.icons.AllIcons
import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager

import java.awt.event.MouseEvent

import javax.swing.Icon

import kotlinx.coroutines.runBlocking

class DirectoryReferenceComponent(
    private val project: Project,
    private val directory: VirtualFile
) : AbstractReferenceComponent(getIcon(directory, project), directory.name) {
    /**
     * initialize() runs here rather than in the base class, after the base constructor has stored
     * the icon and text.
     */
    init {
        initialize()
        toolTipText = directory.path
    }

    override fun mouseClicked(e: MouseEvent) {
        // TODO: Implements this.
    }

    companion object {

        /**
         * Returns null when the URI does not resolve or resolves to a plain file, so
         * ReferenceListPanel skips that reference.
         */
        fun from(project: Project, reference: DirectoryChatReference): DirectoryReferenceComponent? {
            val directory = reference.uri.toVirtualFileByUrlOrNull()
            if (directory === null || !directory.isDirectory) {
                return null
            }

            return DirectoryReferenceComponent(project, directory)
        }

    }
}

/**
 * Blocks the calling thread until the read action finishes. A directory gets the folder icon;
 * otherwise the lookup tries the PSI icon, then the file type icon, then the generic icon.
 */
private fun getIcon(file: VirtualFile, project: Project): Icon {
    return runBlocking {
        readAction {
            if (file.isDirectory) {
                AllIcons.Nodes.Folder
            } else {
                PsiManager.getInstance(project).findFile(file)?.getIcon(0)
                    ?: file.fileType.icon
                    ?: AllIcons.FileTypes.Any_type
            }
        }
    }
}
