/*
 * Opens the MCP configuration file in an editor. It gets the file from McpFileListenerService,
 * closes any Settings dialog that has focus, and then opens the file in the first open project
 * with focus requested.
 */
package com.github.cyvotia.mcp.service

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.options.newEditor.SettingsDialog
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.VirtualFile

@Service(Service.Level.APP)
class McpFileService {
    fun getConfigFile(): VirtualFile? {
        return McpFileListenerService.getInstance().getConfigFile()
    }

    fun openFile() {
        // If no project is open, nothing happens, and the Settings dialog is not closed either.
        val project = ProjectManager.getInstance().openProjects.firstOrNull() ?: return
        closeSettingsDialog()
        this.getConfigFile()?.let { configFile ->
            FileEditorManager.getInstance(project).openFile(configFile, true)
        }
    }

    private fun closeSettingsDialog() {
        val dialog = SettingsDialog.findInstanceFromFocus()
        if (dialog != null) {
            // Exit code 0 is DialogWrapper's OK exit code, so the dialog closes as if the user
            // pressed OK.
            dialog.close(0)
        }
    }

    companion object {
        fun getInstance(): McpFileService {
            return ApplicationManager.getApplication().getService(McpFileService::class.java)
        }
    }
}
