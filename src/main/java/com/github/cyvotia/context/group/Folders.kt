/*
 * Provides the "folders" lookup group. It lists project directories matching a query through
 * FileSearchService.searchDirectories and hands a picked directory to a callback. Unlike Files,
 * its exclusion set is fixed at construction and defaults to empty. Every query, blank included,
 * goes to the directory search.
 */
package com.github.cyvotia.context.group

import com.github.cyvotia.context.LookupItem
import com.github.cyvotia.services.FileSearchService
import com.intellij.icons.AllIcons
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.Icon

/**
 * Folders group that shows directories in the project.
 */
class Folders(
    private val project: Project,
    private val currentContextFolders: Set<String> = emptySet()
) : Group {

    override val id: String = "folders"
    override val icon: Icon = AllIcons.Nodes.Folder
    override val displayName = "Folders"

    /**
     * Returns the constructor set unchanged, so folders added to the context after this group was
     * created are not excluded.
     */
    override fun getExcludedUris(): Set<String> {
        return currentContextFolders
    }

    override suspend fun search(query: String): List<LookupItem> {
        val fileSearchService = FileSearchService.getInstance(project)
        
        val folderInfos = fileSearchService.searchDirectories(query, excludedUris = getExcludedUris())
        
        // Each item gets the generic folder icon regardless of the result; the id is the path and
        // data is the VirtualFile.
        return folderInfos.map { folderInfo ->
            LookupItem(
                id = folderInfo.file.path,
                displayName = folderInfo.name,
                description = folderInfo.presentablePath,
                icon = AllIcons.Nodes.Folder,
                data = folderInfo.file
            )
        }
    }

    /**
     * Only a VirtualFile that is a directory reaches the callback; a plain file or other data is
     * silently dropped.
     */
    override fun handleSelection(item: LookupItem, callback: (VirtualFile) -> Unit) {
        if (item.data is VirtualFile && item.data.isDirectory) {
            callback(item.data)
        }
    }
}
