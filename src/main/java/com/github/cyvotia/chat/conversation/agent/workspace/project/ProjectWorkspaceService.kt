package com.github.cyvotia.chat.conversation.agent.workspace.project

import com.github.cyvotia.chat.conversation.agent.workspace.FileWatcher
import com.github.cyvotia.chat.conversation.agent.workspace.Workspace
import com.github.cyvotia.chat.conversation.agent.workspace.WorkspaceFile
import com.github.cyvotia.chat.conversation.agent.workspace.WorkspaceService
import com.github.cyvotia.platform.utils.FileEventListener
import com.github.cyvotia.platform.utils.dir
import com.github.cyvotia.platform.utils.fileStatusManager
import com.github.cyvotia.platform.utils.index
import com.github.cyvotia.platform.utils.isGitIgnored
import com.github.cyvotia.platform.utils.isIdeFile
import com.github.cyvotia.platform.utils.isIdeIgnored
import com.github.cyvotia.platform.utils.subscribeToFileEvents
import com.github.cyvotia.platform.utils.toVirtualFileByUrlOrNull
import com.github.cyvotia.platform.utils.uri
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent
import com.intellij.openapi.vfs.newvfs.events.VFileCopyEvent
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent

/**
 * [WorkspaceService] over the open projects: a workspace URI names the project whose base
 * directory it is, or failing that, the first project that has the URI's file in its content.
 */
class ProjectWorkspaceService : WorkspaceService {
    override fun getWorkspace(workspaceUri: String): Workspace? {
        val projects = ProjectManager.getInstance().openProjects.filter { !it.isDisposed }
        val wanted = workspaceUri.trimEnd('/')
        projects.firstOrNull { project -> project.dir?.uri?.trimEnd('/') == wanted }
            ?.let { return ProjectWorkspace(workspaceUri, it) }

        val file = workspaceUri.toVirtualFileByUrlOrNull() ?: return null
        return projects.firstOrNull { project -> runReadAction { project.index.isInContent(file) } }
            ?.let { ProjectWorkspace(workspaceUri, it) }
    }
}

/**
 * The files of one project's content, as a workspace with the server's URI.
 */
private class ProjectWorkspace(
    override val uri: String,
    private val project: Project,
) : Workspace {

    override fun getFiles(excludeGitignoredFiles: Boolean, excludeIdeIgnoredFiles: Boolean): List<WorkspaceFile> =
        LazyWorkspaceFilesList(excludeGitignoredFiles, excludeIdeIgnoredFiles, project)

    override fun watchFiles(excludeGitignoredFiles: Boolean, excludeIdeIgnoredFiles: Boolean, watcher: FileWatcher) {
        fun VirtualFile.isWatched(): Boolean = runReadAction {
            !isDirectory && !isIdeFile &&
                !(excludeGitignoredFiles && isGitIgnored(project.fileStatusManager)) &&
                !(excludeIdeIgnoredFiles && isIdeIgnored(project.index))
        }

        // A URI of a path that no longer holds the file: the parent's URI plus the old name.
        fun VirtualFile.uriWithName(parent: VirtualFile?, name: String): String? =
            parent?.let { "${it.uri.trimEnd('/')}/$name" }

        // A directory's event stands for each watched file in it, at any depth.
        fun VirtualFile.watchedFiles(): List<VirtualFile> = mutableListOf<VirtualFile>().also { files ->
            runReadAction { project.index.iterateContentUnderDirectory(this) { if (it.isWatched()) files += it; true } }
        }

        // The URI this file had while [root], which is it or holds it, was at [rootUri].
        fun VirtualFile.uriUnder(root: VirtualFile, rootUri: String): String =
            if (this == root) rootUri else "$rootUri/${VfsUtilCore.getRelativePath(this, root)}"

        // Each watched file that moved with [root] leaves its old URI and arrives at its new one.
        fun reportMoved(root: VirtualFile, oldRootUri: String?) = root.watchedFiles().forEach { file ->
            oldRootUri?.let { watcher.onFileDeleted(ProjectWorkspaceFile(file.uriUnder(root, it))) }
            watcher.onFileCreated(ProjectWorkspaceFile(file))
        }

        project.subscribeToFileEvents(object : FileEventListener() {
            override fun onCreate(event: VFileCreateEvent) {
                val file = event.file ?: return
                file.watchedFiles().forEach { watcher.onFileCreated(ProjectWorkspaceFile(it)) }
            }

            override fun onEdit(event: VFileContentChangeEvent) {
                if (event.file.isWatched()) watcher.onFileChanged(ProjectWorkspaceFile(event.file))
            }

            override fun onDelete(event: VFileDeleteEvent) {
                event.file.watchedFiles().forEach { watcher.onFileDeleted(ProjectWorkspaceFile(it)) }
            }

            override fun onCopy(event: VFileCopyEvent) {
                val file = event.findCreatedFile() ?: return
                file.watchedFiles().forEach { watcher.onFileCreated(ProjectWorkspaceFile(it)) }
            }

            override fun onMove(event: VFileMoveEvent) {
                val file = event.file
                reportMoved(file, file.uriWithName(event.oldParent, file.name))
            }

            override fun onPropertyChange(event: VFilePropertyChangeEvent) {
                if (event.propertyName != VirtualFile.PROP_NAME) return
                val file = event.file
                val oldName = event.oldValue as? String ?: return
                reportMoved(file, file.uriWithName(file.parent, oldName))
            }
        })
    }
}
