package com.github.cyvotia.git

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.util.CopilotNotificationUtils
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.VcsDataKeys
import com.intellij.openapi.vcs.changes.ChangeListManager
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Future

/**
 * State is held in maps keyed by Project, so one action instance serves every open project.
 */
class GitCommitGenerateAction : AnAction(
    CopilotBundle.get("action.copilot.git.commit.generate.title"),
    CopilotBundle.get("action.copilot.git.commit.generate.description"),
    CopilotIcons.COPILOT
), DumbAware {

    // Generating state keyed by Project instance
    private val generatingProjects = ConcurrentHashMap<Project, Boolean>()
    // Map to store cancel tokens for each project
    private val cancelTokens = ConcurrentHashMap<Project, java.util.concurrent.Future<*>>()

    /**
     * update reads ChangeListManager and sets presentation on the EDT.
     */
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

    override fun update(e: AnActionEvent) {
        // Always make the action visible
        e.presentation.isVisible = true

        val project = e.project ?: run {
            e.presentation.isEnabled = false
            return
        }

        // Check if this specific project is generating a message
        val isGenerating = generatingProjects[project] == true
        // Skips the change check; the Suspend icon tells the user a click cancels.
        if (isGenerating) {
            // If generating, show cancel icon
            e.presentation.icon = AllIcons.Actions.Suspend
            return
        }

        // Enable the action if the project has any local changes or unversioned files
        val changeListManager = ChangeListManager.getInstance(project)
        val changes = changeListManager.allChanges
        val unversionedFiles = changeListManager.unversionedFilesPaths

        val hasChanges = changes.isNotEmpty() || unversionedFiles.isNotEmpty()

        e.presentation.isEnabled = hasChanges
        e.presentation.icon = CopilotIcons.COPILOT
    }

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        val presentation = e.presentation; // Get presentation for easy access

        // Check if this specific project is already generating a message
        val isGenerating = generatingProjects[project] == true
        // A second click during generation cancels instead of starting another run.
        if (isGenerating) {
            // Cancel logic - this will also be triggered if user clicks the cancel button
            cancelTokens.remove(project)?.cancel(true) // Attempt to interrupt the task
            // State and icon reset right away rather than waiting for the task to end.
            generatingProjects.remove(project) // Remove project from generating state immediately
            presentation.icon = CopilotIcons.COPILOT // Restore icon immediately
            CopilotNotificationUtils.showInfo(project, CopilotBundle.get("copilot.git.commit.generate.info.cancelled"))
            return; // Exit after cancellation
        }

        // Without the commit workflow and message field there is nowhere to read selections or
        // write the result.
        val commitDataProvider = e.getData(VcsDataKeys.COMMIT_WORKFLOW_HANDLER)
        val commitMessageControl = e.getData(VcsDataKeys.COMMIT_MESSAGE_CONTROL)

        if (commitDataProvider == null || commitMessageControl == null) {
            CopilotNotificationUtils.showError(project, CopilotBundle.get("copilot.git.commit.generate.error.no.commit.message"))
            return
        }

        // Capture the commit data on the EDT before starting background work.
        // This ensures we get the state of the UI at the moment of the click.
        val capturedData = CapturedCommitData(
            includedChanges = commitDataProvider.ui.includedChanges.toList(),
            includedUnversionedFiles = commitDataProvider.ui.includedUnversionedFiles.toList()
        )

        // Mark project as generating and change UI immediately
        generatingProjects[project] = true
        presentation.icon = AllIcons.Actions.Suspend // Switch icon to stop

        // Run the potentially long-running task in the background
        lateinit var future: Future<*>
        future = ApplicationManager.getApplication().executeOnPooledThread {
            val gitCommitService = project.service<GitCommitService>()
            val outcome = runCatching { gitCommitService.generateCommitMessage(capturedData) }

            // Switch back to the EDT to update UI
            ApplicationManager.getApplication().invokeLater {
                // Remove the cancel token for this run; a cancelled or replaced run leaves the UI alone
                if (!cancelTokens.remove(project, future)) return@invokeLater
                // Reset generating state and UI regardless of success or failure
                generatingProjects.remove(project)
                presentation.icon = CopilotIcons.COPILOT // Reset icon
                val result: CommitMessageResult = outcome.getOrElse {
                    CopilotNotificationUtils.showError(project, it.message ?: it.toString())
                    return@invokeLater
                }

                // Exhaustive over the sealed result, so a new result subtype forces a branch here.
                when (result) {
                    is CommitMessageResult.Success -> {
                        commitMessageControl.setCommitMessage(result.message)
                        CopilotNotificationUtils.showInfo(project, CopilotBundle.get("copilot.git.commit.generate.success"))
                    }
                    is CommitMessageResult.Error -> {
                        CopilotNotificationUtils.showError(project, CopilotBundle.get(result.errorMessageKey))
                    }
                }
            }
        }
        // Store the cancel token for this project
        cancelTokens[project] = future
    }
}
