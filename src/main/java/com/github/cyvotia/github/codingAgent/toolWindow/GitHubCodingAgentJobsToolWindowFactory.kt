/*
 * Puts a tool window in the IDE whose visibility follows the coding-agent feature flag.
 * shouldBeAvailable sets the starting state. init listens for flag changes on the application
 * message bus and turns the window with ID on or off in every open project.
 * createToolWindowContent builds the jobs view only while the flag is on, hands it the injected
 * coroutine scope, and adds a title-bar refresh button that calls the view's refreshJobs.
 */
package com.github.cyvotia.github.codingAgent.toolWindow

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.featureflags.CopilotFeatureFlagsListener
import com.github.cyvotia.github.codingAgent.Utils
import com.github.cyvotia.github.codingAgent.view.GitHubCodingAgentJobsView
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.content.ContentFactory
import kotlinx.coroutines.CoroutineScope

/**
 * Factory for creating the GitHub Coding Agent Jobs Tool Window
 */
internal class GitHubCodingAgentJobsToolWindowFactory(
    private val coroutineScope: CoroutineScope
) : ToolWindowFactory, DumbAware {

    companion object {
        /**
         * ID is the key used to look up this window in each project's ToolWindowManager; if no
         * window has this id, the lookup returns null and flag changes do nothing.
         */
        const val ID = "GitHub Coding Agent Jobs"
    }

    override fun init(toolWindow: ToolWindow) {
        // Subscribe to feature flag changes to show/hide the tool window
        val connection = ApplicationManager.getApplication().messageBus.connect(
            CopilotPluginService.getInstance(toolWindow.project)
        )

        // The connection is tied to this project's CopilotPluginService as its disposable, so the
        // subscription ends when that service is disposed. init runs once per project, and each
        // listener updates every open project, so with two projects open one flag change sets each
        // window twice.
        connection.subscribe(
            CopilotFeatureFlagsListener.TOPIC,
            CopilotFeatureFlagsListener { featureFlags ->
                val enabled = Utils.isCodingAgentFeatureEnabled(featureFlags)
                // Ensure this runs on EDT with proper read action
                ApplicationManager.getApplication().invokeLater {
                    // The flag callback may arrive off the UI thread, so the update is deferred
                    // with invokeLater and then wrapped in a read action.
                    ApplicationManager.getApplication().runReadAction {
                        // Apply visibility change to all open projects
                        ProjectManager.getInstance().openProjects.forEach { project ->
                            if (!project.isDisposed) {
                                // Projects disposed between the flag change and this deferred run
                                // are skipped; a project without this window is skipped by the
                                // safe call.
                                ToolWindowManager.getInstance(project).getToolWindow(ID)?.setAvailable(enabled)
                            }
                        }
                    }
                }
            }
        )
    }

    override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
        // Check feature flag before creating content
        if (!Utils.isCodingAgentFeatureEnabled()) {
            // Returning here leaves the window with no content and no refresh action.
            return
        }

        // Create the main panel
        val mainPanel = GitHubCodingAgentJobsView(project, toolWindow, coroutineScope)

        // Set up the content
        val content = ContentFactory.getInstance().createContent(mainPanel.panel, "", false)

        val refreshAction = object : AnAction(
            CopilotBundle.get("toolWindow.codingAgentJobs.refresh.action.text"),
            CopilotBundle.get("toolWindow.codingAgentJobs.refresh.action.description"),
            AllIcons.Actions.Refresh
        ) {
            override fun actionPerformed(e: AnActionEvent) {
                mainPanel.refreshJobs()
            }
        }
        // The refresh button sits in the window's title bar and calls the view's refreshJobs.
        toolWindow.setTitleActions(listOf(refreshAction))
        toolWindow.contentManager.addContent(content)
    }

    override fun shouldBeAvailable(project: Project): Boolean {
        return Utils.isCodingAgentFeatureEnabled()
    }

}
