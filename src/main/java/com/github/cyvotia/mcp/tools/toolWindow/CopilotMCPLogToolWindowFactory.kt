/*
 * Provides the MCP log tool window. Its availability starts from the MCP feature flag and then
 * follows flag changes in every open project. Its content is built in init, not
 * createToolWindowContent.
 */
package com.github.cyvotia.mcp.tools.toolWindow

import com.github.cyvotia.featureflags.CopilotFeatureFlagsListener
import com.github.cyvotia.github.feature.FeatureFlagManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager

class CopilotMCPLogToolWindowFactory : ToolWindowFactory, DumbAware {
    init {
        subscribeToFeatureFlagChanges()
    }

    private fun subscribeToFeatureFlagChanges() {
        val connection = ApplicationManager.getApplication().messageBus.connect()
        // Reads the flag on the notifying thread, then applies it on the UI thread, skipping
        // disposed projects.
        connection.subscribe(CopilotFeatureFlagsListener.TOPIC, CopilotFeatureFlagsListener { featureFlags ->
            val mcpEnabled = featureFlags.isMcpEnabled
            ApplicationManager.getApplication().invokeLater {
                ApplicationManager.getApplication().runReadAction(Runnable {
                    ProjectManager.getInstance().openProjects.forEach { project ->
                        if (!project.isDisposed) {
                            val toolWindowManager = ToolWindowManager.getInstance(project)
                            // Projects without this tool window registered get null here and are
                            // skipped.
                            toolWindowManager.getToolWindow(ID)?.isAvailable = mcpEnabled
                        }
                    }
                })
            }
        })
    }

    override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
        // No content creation needed here
    }

    override fun init(toolWindow: ToolWindow) {
        // The panel adds itself to the tool window's content, so the result isn't kept.
        CopilotMCPLogToolWindow(toolWindow)
    }

    companion object {
        const val ID: String = "GitHub Copilot MCP Log"
    }

    /**
     * Sets availability at the start; later changes come from the listener above.
     */
    override fun shouldBeAvailable(project: Project): Boolean = FeatureFlagManager.isMcpEnabled
}
