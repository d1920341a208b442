/*
 * Provides the "files" lookup group. search turns a query into LookupItems from FileSearchService,
 * and handleSelection passes the chosen item's file to a callback. Both search paths exclude files
 * already in the context unless allowDuplicates is set, in which case nothing is excluded.
 */
package com.github.cyvotia.context.group

import com.github.cyvotia.context.LookupItem
import com.github.cyvotia.services.FileSearchService
import com.intellij.icons.AllIcons
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.Icon

/**
 * Files group that searches project files and handles file selection.
 * A blank query lists recent and open files.
 */
class Files(
    private val project: Project,
    private val getCurrentContextFiles: () -> Set<String>,
    private val allowDuplicates: Boolean = false
) : Group {

    override val id: String = "files"
    override val icon: Icon = AllIcons.FileTypes.Any_type
    override val displayName = "Files"

    override suspend fun search(query: String): List<LookupItem> {
        val fileSearchService = FileSearchService.getInstance(project)
        
        // isBlank treats both "" and "   " as blank, so a whitespace-only query lists recent and
        // open files instead of searching.
        val fileInfos = if (query.isBlank()) {
            fileSearchService.getRecentAndOpenFiles(excludedUris = getExcludedUris())
        } else {
            fileSearchService.search(query, excludedUris = getExcludedUris())
        }
        
        // The id is the file path and data carries the VirtualFile, which handleSelection later
        // reads back.
        return fileInfos.map { fileInfo ->
            LookupItem(
                id = fileInfo.file.path,
                displayName = fileInfo.name,
                description = fileInfo.presentablePath,
                icon = fileInfo.icon,
                data = fileInfo.file
            )
        }
    }

    /**
     * With allowDuplicates true this returns an empty set, so files already in the context can be
     * offered again; otherwise the lambda is read fresh on each call.
     */
    override fun getExcludedUris(): Set<String> {
        return if (allowDuplicates) {
            emptySet()
        } else {
            getCurrentContextFiles()
        }
    }

    /**
     * Items whose data is not a VirtualFile are ignored and the callback is not called.
     */
    override fun handleSelection(item: LookupItem, callback: (VirtualFile) -> Unit) {
        if (item.data is VirtualFile) {
            callback(item.data)
        }
    }
}
