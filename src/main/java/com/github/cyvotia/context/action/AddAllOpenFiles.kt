/*
 * Implements an Action that hands every open file not already in the context to a callback.
 * handleSelection gets the plugin's coroutine scope and queries FileSearchService inside a
 * coroutine launched there. It then switches to the EDT and invokes the callback once per file.
 * The exclusion set comes from the getCurrentContextFiles lambda and is read when the query runs.
 */
package com.github.cyvotia.context.action

import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.context.group.Action
import com.github.cyvotia.services.FileSearchService
import com.intellij.icons.AllIcons
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.Icon
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Action to add all currently open files to the context.
 */
class AddAllOpenFiles(
    private val project: Project,
    private val getCurrentContextFiles: () -> Set<String>
) : Action {

    override val displayName: String = "Add All Open Files"
    override val icon: Icon = AllIcons.Actions.AddFile

    /**
     * Calls the lambda each time, so exclusions match the context at search time rather than at
     * construction.
     */
    fun getExcludedUris(): Set<String> {
        return getCurrentContextFiles()
    }

    override fun handleSelection(callback: (VirtualFile) -> Unit) {
        val fileSearchService = FileSearchService.getInstance(project)
        
        // Use the plugin's coroutine scope
        val pluginScope = CopilotPluginService.getCoroutineScope(project)
        
        // When the scope is null, nothing is launched and the callback is never invoked.
        pluginScope?.launch {
            // Int.MAX_VALUE effectively removes the result cap, so every non-excluded open file is
            // returned.
            val openFiles = fileSearchService.getOpenFiles(limit = Int.MAX_VALUE, excludedUris = getExcludedUris())
            
            // Callbacks run on the EDT, one per file, in the order getOpenFiles returned them.
            withContext(Dispatchers.EDT) {
                openFiles.forEach { fileInfo ->
                    callback(fileInfo.file)
                }
            }
        }
    }
}
