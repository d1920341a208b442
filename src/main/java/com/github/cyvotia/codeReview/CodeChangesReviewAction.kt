/*
 * An IDE action that starts a review of the project's local changes, or cancels it when one is
 * already running. A click launches a coroutine on the project's plugin scope. That coroutine
 * either cancels the running generation or awaits new comments from CodeReviewService, then opens
 * them inline and reports the outcome as a notification. update hides the action when the feature
 * flag is off, enables it only when there are changes, and shows a suspend icon while generating.
 * ActivityTracker is bumped around each state change so toolbars re-run update and pick up the new
 * icon.
 */
package com.github.cyvotia.codeReview

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.github.feature.FeatureFlagManager
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.util.CopilotNotificationUtils
import com.intellij.icons.AllIcons
import com.intellij.ide.ActivityTracker
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.changes.ChangeListManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

class CodeChangesReviewAction :
    AnAction(
        CopilotBundle.get("action.copilot.codeReview.text"),
        CopilotBundle.get("action.copilot.codeReview.description"),
        CopilotIcons.CodeReview,
    ) {
    private val log: Logger = GitHubLogger(this::class.java)

    @Suppress("OVERRIDE_DEPRECATION")
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
    override fun actionPerformed(event: AnActionEvent) {
        val project = event.project ?: return
        // With no project or no scope the click is silently ignored.
        val scope = CopilotPluginService.getCoroutineScope(project) ?: return
        scope.launch {
            actionPerformed(project)
        }
    }

    private suspend fun actionPerformed(project: Project) {
        val service = project.service<CodeReviewService>()

        // A second click while a review runs acts as a stop button: it cancels and returns without
        // waiting for the first run to finish.
        if (service.isGenerating()) {
            service.cancelReview()
            ActivityTracker.getInstance().inc()
            return
        }

        // Bumped before the await so the icon turns into the suspend icon while generation is in
        // progress.
        ActivityTracker.getInstance().inc()

        try {
            val comments = service.generateCodeReview()
            if (comments.isNotEmpty()) {
                InlineCodeReviewService.openInlineReview(comments, project)
                CopilotNotificationUtils.showInfo(
                    project,
                    "Code changes review completed with ${comments.size} comments.",
                    timeoutMs = 3000,
                )
            } else {
                CopilotNotificationUtils.showInfo(
                    project,
                    "No Comments for the code changes.",
                    timeoutMs = 3000,
                )
            }
        } catch (e: CancellationException) {
            // kotlinx's CancellationException is this same class on the JVM, so coroutine
            // cancellation lands here. Because this catch comes before the Exception catch, a
            // cancellation is not logged as an error.
            CopilotNotificationUtils.showInfo(
                project,
                "Code review generation cancelled.",
                timeoutMs = 3000,
            )
        } catch (e: Exception) {
            log.error("Error generating code review", e)
            CopilotNotificationUtils.showError(
                project,
                "Error generating changes review: ${e.message}.",
                timeoutMs = 5000,
            )
        } finally {
            // Runs on success, cancellation and error alike, so the icon always returns to the
            // review icon.
            ActivityTracker.getInstance().inc()
        }
    }

    override fun update(event: AnActionEvent) {
        // With the flag off the action is both hidden and disabled.
        if (!FeatureFlagManager.isCodeReviewEnabled) {
            event.presentation.isEnabledAndVisible = false
            return
        }

        val project = event.project
        if (project == null) {
            // Visibility is left as it was; only the enabled state is cleared.
            event.presentation.isEnabled = false
            return
        }

        // Always show the action when the feature is enabled and a project exists.
        // Enabled state reflects available changes; the icon reflects whether a review is generating.
        event.presentation.isVisible = true

        val service = project.service<CodeReviewService>()
        val isGenerating = service.isGenerating()

        val changeListManager = ChangeListManager.getInstance(project)
        val allChanges = changeListManager.allChanges
        val hasChanges = allChanges.isNotEmpty()
        // For example, no tracked changes plus one new unversioned file still enables the action.
        val hasAnyChanges = hasChanges || changeListManager.unversionedFilesPaths.isNotEmpty()

        event.presentation.isEnabled = hasAnyChanges

        event.presentation.icon = if (isGenerating) AllIcons.Actions.Suspend else CopilotIcons.CodeReview
    }
}
