package com.github.cyvotia.agent.message.contentRender

import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.agent.message.MessageContent
import com.github.cyvotia.mcp.agent.lsp.ElicitationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.util.application
import java.awt.Component
import kotlinx.coroutines.launch

/**
 * Custom renderer for ElicitationRequest messages.
 *
 * This implements the UI layer for the elicitation system, providing interactive
 * user interface for accepting user input or confirmation requests.
 */
class ElicitationRequestRenderer(val project: Project) : MessageContentRenderer<MessageContent.ElicitationRequest> {

    /**
     * Looked up on every access instead of cached. The manager is an application-level service
     * shared by all projects, so requests are told apart by their identifier.
     */
    private val elicitationManager: ElicitationManager
        get() = application.service<ElicitationManager>()

    override val contentType: Class<MessageContent.ElicitationRequest>
        get() = MessageContent.ElicitationRequest::class.java

    override fun render(content: MessageContent.ElicitationRequest): Component {
        // Create the elicitation panel with action callbacks
        val panel = ElicitationRequestPanel(
            content = content,
            project = project,
            onSubmit = { submittedData ->
                // Record the submitted data and mark the request as submitted
                content.submittedData = submittedData
                content.isSubmitted = true

                // Send accept response through ElicitationManager
                CopilotPluginService.getCoroutineScope(project)?.launch {
                    // The submitted data and flag are recorded on the content first, so they stay
                    // set even when no coroutine scope is available. In that case nothing is sent
                    // to the manager.
                    elicitationManager.accept(content.request.identifier, submittedData)
                }
            },
            onCancel = {
                // Send cancel response through ElicitationManager
                CopilotPluginService.getCoroutineScope(project)?.launch {
                    elicitationManager.cancel(content.request.identifier)
                }
            },
            onError = {
                // Send error response through ElicitationManager
                CopilotPluginService.getCoroutineScope(project)?.launch {
                    // The timeout reaches the manager as an error, not as a cancel, so it stays
                    // distinct from a user cancel.
                    elicitationManager.error(content.request.identifier)
                }
            }
        )

        // Add change listener to update display when isSubmitted changes
        content.addIsSubmittedChangeListener { _, _ ->
            panel.update(content)
        }

        // Register a callback so the manager can kick off UI cancellation
        // when the request is cancelled upstream.
        elicitationManager.setCancellationCallback(content.request.identifier) {
            // Registered after the panel exists, because the callback captures it. This lets a
            // cancel from upstream drive the same UI path as a local cancel.
            panel.cancelRequest()
        }

        return panel
    }
}
