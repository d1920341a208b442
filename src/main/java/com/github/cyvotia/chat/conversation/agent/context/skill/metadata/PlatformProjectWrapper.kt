package com.github.cyvotia.chat.conversation.agent.context.skill.metadata

import com.github.cyvotia.platform.utils.FileEventListener
import com.github.cyvotia.platform.utils.currentEditor
import com.github.cyvotia.platform.utils.dir
import com.github.cyvotia.platform.utils.file
import com.github.cyvotia.platform.utils.subscribeToFileEvents
import com.intellij.openapi.project.Project as PlatformProject
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.newvfs.events.VFileCopyEvent
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent

/**
 * A wrapper for a platform-specific project.
 *
 * This class adapts a platform-specific project to the [Project] interface.
 *
 * @constructor Creates a new wrapper for the specified platform-specific project
 * @property project The native platform project instance being wrapped
 */
internal data class PlatformProjectWrapper(val project: PlatformProject) : Project {

    /**
     * The name of the project.
     * @return The human-readable name of the project.
     */
    override val name = project.name

    /**
     * The root directory of the project as a [ProjectFile], or null if it cannot be determined.
     * @return The root directory of the project or null if not available.
     */
    override val baseDir: ProjectFile?
        get() = project.dir?.let(::toProjectFile)

    /**
     * The currently active file in the project editor, or null if no file is open.
     * @return The currently active [ProjectFile] or null if no file is in focus.
     */
    override val currentFile
        get() = project.currentEditor?.file?.let(::toProjectFile)

    /**
     * Registers a listener to be notified of file creation or deletion events within the project.
     * The listener will be called whenever files or directories are created, moved, copied, or deleted in the project.
     * @param listener The listener to register for file change events.
     */
    override fun addFileListener(listener: FileListener) {
        // Only moves, copies, creations and deletions are forwarded.
        project.subscribeToFileEvents(object : FileEventListener() {
                // Each of the four events is reduced to one signal that the file set changed, with
                // no event details passed on.
                override fun onMove(event: VFileMoveEvent) = listener.onCreateOrDelete()
                override fun onCopy(event: VFileCopyEvent) = listener.onCreateOrDelete()
                override fun onCreate(event: VFileCreateEvent) = listener.onCreateOrDelete()
                override fun onDelete(event: VFileDeleteEvent) = listener.onCreateOrDelete()
            },
        )
    }

    /**
     * Each wrapped file keeps a reference to the platform project.
     */
    private fun toProjectFile(file: VirtualFile) = ProjectFile(file, project)
}
