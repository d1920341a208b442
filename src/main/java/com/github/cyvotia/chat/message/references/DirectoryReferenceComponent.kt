/*
 * Non-clickable reference row for a directory, showing its icon and name, with the full path as
 * tooltip. The from factory resolves the stored URI and only builds a component for an existing
 * directory.
 */
package com.github.cyvotia.chat.message.references

import com.github.cyvotia.agent.message.references.AbstractReferenceComponent
import com.github.cyvotia.platform.utils.toVirtualFileByUrlOrNull
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.awt.event.MouseEvent

class DirectoryReferenceComponent(
    private val project: Project,
    private val directory: VirtualFile,
) : AbstractReferenceComponent(directory.getIcon(project), directory.name) {

    override fun mouseClicked(event: MouseEvent) {
        // No click behavior for directories
    }

    /**
     * initialize is called after the superclass has received the icon and name.
     */
    init {
        initialize()
        toolTipText = directory.path
    }

    companion object {
        fun from(project: Project, reference: DirectoryChatReference): DirectoryReferenceComponent? {
            val directory = reference.uri.toVirtualFileByUrlOrNull()
            // Returns null both when the URI does not resolve and when it names a regular file.
            if (directory?.isDirectory != true) return null

            return DirectoryReferenceComponent(project, directory)
        }
    }
}
