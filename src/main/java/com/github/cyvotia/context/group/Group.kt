package com.github.cyvotia.context.group

import com.github.cyvotia.context.LookupItem
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.Icon

/**
 * Each group searches by query and turns a chosen LookupItem back into a VirtualFile for the
 * callback.
 */
interface Group {
    val id: String
    val icon: Icon
    val displayName: String
    suspend fun search(query: String): List<LookupItem>
    
    /**
     * Get a set of URIs that should be excluded from search results
     * and selection.
     */
    fun getExcludedUris(): Set<String>

    /**
     * Handle the selection of a lookup item.
     * 
     * @param item The lookup item that was selected
     * @param callback Callback to receive the converted VirtualFile
     */
    fun handleSelection(item: LookupItem, callback: (VirtualFile) -> Unit)
}
