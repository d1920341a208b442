/*
 * Runs an AI review on the editor's selection, or on the whole editor document when nothing is
 * selected. actionPerformed finds the project, an editor and the plugin coroutine scope, then
 * launches the suspend overload. That overload cancels any review running under the shared
 * "snippets" key, reads the snippet, shows a cancellable progress notification and asks
 * CodeReviewService for comments. Non-empty comments go to InlineCodeReviewService. update hides
 * the action when the code review flag is off, no editor is found or the document is empty.
 */
package com.github.cyvotia.codeReview

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.CopilotNotifications
import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.chat.conversation.agent.rpc.command.CodeSnippet
import com.github.cyvotia.github.feature.FeatureFlagManager
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.util.CopilotNotificationUtils
import com.intellij.ide.ActivityTracker
import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

class CodeSnippetsReviewAction : AnAction(
    CopilotBundle.get("action.copilot.codeSnippetsReview.text"),
    CopilotBundle.get("action.copilot.codeSnippetsReview.description"),
    CopilotIcons.CodeReview
) {

    /**
     * Display time in milliseconds for the info notifications; the error notification uses 5000
     * instead.
     */
    private val DEFAULT_TIMEOUT_MS = 3000

    private val log: Logger = GitHubLogger(CodeSnippetsReviewAction::class.java)

    override fun getActionUpdateThread(): ActionUpdateThread {
        // update runs on a background thread; it only reads the feature flag, the editor and the
        // document length.
        return ActionUpdateThread.BGT
    }

    override fun actionPerformed(event: AnActionEvent) {
        val project = event.project ?: return
        // Falls back to the project's selected text editor when the event carries none; with no
        // editor at all the action does nothing.
        val editor = event.getData(CommonDataKeys.EDITOR) ?: FileEditorManager.getInstance(project).selectedTextEditor ?: return
        val coroutineScope = CopilotPluginService.getCoroutineScope(project) ?: return
        // The review call is a suspend function, so it runs in the plugin scope; if that scope is
        // null, nothing starts.
        coroutineScope.launch {
            actionPerformed(project, editor)
        }
    }

    private suspend fun actionPerformed(project: Project, editor: Editor) {
        val reviewService = project.service<CodeReviewService>()
        // One fixed key for every snippet review, so the check below, the Cancel button and a new
        // run all address the same entry in CodeReviewService.
        val scopeKey = "snippets"
        
        // Cancel a snippet review that is still running
        if (reviewService.isGenerating(scopeKey)) {
            reviewService.cancelReview(scopeKey)
        }

        // Selection and document text are read inside a read action; a null result means there is
        // nothing to review.
        val snippet = ApplicationManager.getApplication().runReadAction(Computable<CodeSnippet?> {
            if (editor.selectionModel.hasSelection()) {
                val startOffset = editor.selectionModel.selectionStart
                val endOffset = editor.selectionModel.selectionEnd

                val startLine = editor.document.getLineNumber(startOffset) + 1
                val endLine = editor.document.getLineNumber(endOffset) + 1

                val selectedContent = editor.selectionModel.selectedText ?: ""
                CodeSnippet(
                    editor.virtualFile?.url ?: "",
                    editor.virtualFile?.path ?: "",
                    selectedContent,
                    startLine,
                    endLine
                )
            } else {
                val documentText = editor.document.text
                // An empty document gives null, which leads to the "No code to review." notice.
                if (documentText.isEmpty()) {
                    return@Computable null
                }
                val endLine = editor.document.lineCount
                CodeSnippet(
                    editor.virtualFile?.url ?: "",
                    editor.virtualFile?.path ?: "",
                    documentText,
                    1,
                    endLine
                )
            }
        })

        if (snippet == null) {
            CopilotNotificationUtils.showInfo(project, "No code to review.", timeoutMs = DEFAULT_TIMEOUT_MS)
            return
        }

        val codeSnippets = listOf(snippet)

        val message = CopilotBundle.get("copilot.notification.title")
        val title =  "Generating code review..."
        val progressNotification = CopilotNotifications.createFullContentNotification(
            message, title, NotificationType.INFORMATION, allowHtml = false
        )
        // Marked important so it stays on screen until the finally block expires it.
        progressNotification.isImportant = true
        progressNotification.addAction(object : NotificationAction("Cancel") {
            override fun actionPerformed(e: AnActionEvent, notification: Notification) {
                val scope = CopilotPluginService.getCoroutineScope(project)
                // cancelReview is a suspend call and needs the scope; the notification is expired
                // at once without waiting for the cancel to finish.
                scope?.launch {
                    reviewService.cancelReview(scopeKey)
                }
                notification.expire()
            }
        })
        progressNotification.notify(project)
        
        try {
            val comments = reviewService.generateCodeSnippetReview(codeSnippets)
            if (comments.isNotEmpty()) {
                InlineCodeReviewService.openInlineReview(comments, project)
                CopilotNotificationUtils.showInfo(project, "Code review completed.", timeoutMs = DEFAULT_TIMEOUT_MS)
            } else {
                CopilotNotificationUtils.showInfo(project, "No comments for the code.", timeoutMs = DEFAULT_TIMEOUT_MS)
            }
        } catch (e: CancellationException) {
            // A cancelled review ends up here rather than in the generic handler, because kotlinx
            // coroutines uses this exception type on the JVM.
            CopilotNotificationUtils.showInfo(project, "Code review cancelled", timeoutMs = DEFAULT_TIMEOUT_MS)
        } catch (e: Exception) {
            log.error("Error generating code review", e)
            CopilotNotificationUtils.showError(project, "Error generating code review: ${e.message}.", timeoutMs = 5000)
        } finally {
            // Runs on every outcome, so the progress notice never outlives the review. inc() makes
            // the IDE refresh action states.
            progressNotification.expire()
            ActivityTracker.getInstance().inc()
        }
    }

    override fun update(event: AnActionEvent) {

        // When the flag is off the action is hidden, while a missing project only disables it.
        if (!FeatureFlagManager.isCodeReviewEnabled) {
            event.presentation.setEnabledAndVisible(false)
            return
        }

        val project = event.project
        if (project == null) {
            event.presentation.setEnabled(false)
            return
        }

        val editor = event.getData(CommonDataKeys.EDITOR) ?: FileEditorManager.getInstance(project).selectedTextEditor
        if (editor == null) {
            event.presentation.setEnabledAndVisible(false)
            return
        }

        // The selection is not checked; any non-empty document enables the action.
        val hasContent = editor.document.textLength > 0

        event.presentation.setEnabledAndVisible(hasContent)
    }
}
