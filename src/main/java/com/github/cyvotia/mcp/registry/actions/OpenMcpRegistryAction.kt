/*
 * Menu or toolbar action that opens the MCP registry dialog for the current project. The action is
 * shown and enabled only while the MCP feature flag is on.
 */
package com.github.cyvotia.mcp.registry.actions

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.github.feature.FeatureFlagManager
import com.github.cyvotia.mcp.registry.dialog.McpRegistryDialog
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware

/**
 * Action to open the MCP Registry dialog
 */
class OpenMcpRegistryAction : AnAction(
    "MCP Registry",
    "Browse and install MCP servers from the MCP registry",
    CopilotIcons.McpRegistry
), DumbAware {

    /**
     * Runs update on the UI thread, where it reads the feature flag and writes to the
     * presentation.
     */
    override fun getActionUpdateThread(): ActionUpdateThread {
        return ActionUpdateThread.EDT
    }

    override fun actionPerformed(e: AnActionEvent) {
        // Null when there is no project in the context; the dialog is then built without one.
        val project = e.project
        val dialog = McpRegistryDialog(project)
        dialog.show()
    }

    override fun update(e: AnActionEvent) {
        val isMcpEnabled = FeatureFlagManager.isMcpEnabled
        // Checked again on each update, so the action shows or hides as the flag changes.
        e.presentation.setEnabledAndVisible(isMcpEnabled)
        
        if (!isMcpEnabled) {
            e.presentation.text = "MCP servers are disabled by your organization. Contact your admin to enable them to use MCP registry."
        } else {
            e.presentation.text = "MCP Registry"
        }
        
        // Called last so the base class sees the presentation already set.
        super.update(e)
    }
}
