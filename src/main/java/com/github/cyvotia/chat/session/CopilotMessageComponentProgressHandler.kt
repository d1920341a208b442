/*
 * Drives one Copilot message component through the callbacks of a single conversation turn.
 * onBegin creates a references builder and registers the component as an active response.
 * onProgress queues UI work on the event thread, merging reply text, annotations, steps,
 * confirmations and notifications into the message. onComplete and onError register their final
 * work as type-writer completion listeners; that work unlocks the session and shows references,
 * citations and the title, or shows the error. The references builder is shared state: onError and
 * onUnauthorized set it to null, so no references are attached later.
 */
package com.github.cyvotia.chat.session

import com.github.cyvotia.chat.agent.NoOpRemoteAgentService
import com.github.cyvotia.chat.agent.RemoteAgentService
import com.github.cyvotia.chat.agent.getRemoteAgentBySlug
import com.github.cyvotia.chat.conversation.ConversationProgressHandler
import com.github.cyvotia.chat.conversation.agent.rpc.Unauthorized
import com.github.cyvotia.chat.conversation.agent.rpc.message.ConversationError
import com.github.cyvotia.chat.conversation.agent.rpc.message.ConversationProgressValue
import com.github.cyvotia.chat.input.UserMessageListener
import com.github.cyvotia.chat.message.ChatMessageStatus
import com.github.cyvotia.chat.message.CopilotMessageComponent
import com.github.cyvotia.chat.message.references.ChatReferencesBuilder
import com.github.cyvotia.chat.message.references.toChatReferences
import com.github.cyvotia.chat.session.listener.ChatSessionRenameRequestListener
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager

class CopilotMessageComponentProgressHandler(
    private val copilotMessageComponent: CopilotMessageComponent,
    private val sessionController: SessionController,
    private val remoteAgentService: RemoteAgentService = NoOpRemoteAgentService
) : ConversationProgressHandler() {

    /**
     * True until the first progress update; that update clears the message content and records the
     * turn id.
     */
    private var initialMessage = true
    /**
     * Null before onBegin and after an error or unauthorized callback; the null-safe calls on it
     * then simply skip collecting and showing references.
     */
    private var referencesBuilder: ChatReferencesBuilder? = null

    override fun onUnauthorized(unauthorized: Unauthorized) {
        referencesBuilder = null
        // When no remote agent matches the slug, or no authorization panel can be built, a generic
        // unexpected error is shown instead.
        val remoteAgent = remoteAgentService.getRemoteAgentBySlug(unauthorized.agentSlug)

        if (remoteAgent != null) {
            // Read before the panel is built, so the retry callback resends the message that was
            // last at this point, even if lastMessage changes later.
            val lastMessage = sessionController.lastMessage

            val authorizationPanel = copilotMessageComponent.setAuthorizationRequired(remoteAgent, unauthorized.authorizationUri) {
                UserMessageListener.onUserMessage(lastMessage, sessionController.session, null, null, null, null)
            }

            if (authorizationPanel == null) {
                copilotMessageComponent.setUnexpectedError()
            }
        } else {
            copilotMessageComponent.setUnexpectedError()
        }

        // Reached on every branch, so the user can send again whether authorization UI or an error
        // is shown.
        sessionController.unlockSession()
    }

    override fun onBegin(disposable: Disposable) {
        referencesBuilder = ChatReferencesBuilder()
        // Keyed by this component, so removeActiveResponse on completion or error drops exactly
        // this entry.
        sessionController.activeCopilotResponses[copilotMessageComponent] = ActiveResponse(disposable) {}
    }

    override fun onComplete(progress: ConversationProgressValue) {
        // Final work runs as a type-writer completion listener, registered before the flush below.
        copilotMessageComponent.typeWriter.addOnCompleteListener {
            sessionController.unlockSession()

            referencesBuilder?.build()?.let { references ->
                copilotMessageComponent.setReferences(references)
            }

            val annotations = copilotMessageComponent.chatMessage.annotations

            // The annotations were collected in onProgress with offsets relative to the
            // accumulated reply.
            copilotMessageComponent.setCodeCitations(annotations)

            // Only a non-null suggested title triggers a rename, and it is tagged with the COPILOT
            // name source.
            progress.suggestedTitle?.let {
                ChatSessionRenameRequestListener.onSessionRenameRequest(
                    copilotMessageComponent.project,
                    sessionController.session,
                    it,
                    ChatSessionNameSource.COPILOT
                )
            }

            sessionController.removeActiveResponse(copilotMessageComponent)
            copilotMessageComponent.updateActions()

            // Update the steps to make them collapsible.
            copilotMessageComponent.stepPanel.updateSteps(copilotMessageComponent.chatMessage.steps.values.toList())
            // Once the final step state is shown, the step panel becomes collapsible and starts
            // collapsed.
            copilotMessageComponent.stepPanel.makeCollapsible(true)
            copilotMessageComponent.stepPanel.hideContent()
        }
        copilotMessageComponent.typeWriter.flush()
    }

    override fun onProgress(progress: ConversationProgressValue) {
        // Progress is applied on the event thread through invokeLater, so updates run in the order
        // they were posted, not on the calling thread.
        ApplicationManager.getApplication().invokeLater {
            if (initialMessage) {
                initialMessage = false
                copilotMessageComponent.chatMessage.content = ""
                copilotMessageComponent.chatMessage.turnId = progress.turnId
            }

            progress.references?.toChatReferences()?.let { incomingReferences ->
                referencesBuilder?.addReferences(incomingReferences)
            }

            // If the message is cancelled, incoming steps are dropped and every stored running
            // step is marked cancelled. Otherwise each incoming step replaces any stored step with
            // the same id.
            if (!progress.steps.isNullOrEmpty()) {
                // Merge the incoming steps into the message's steps by id.
                progress.steps.forEach { incomingStep ->
                    if (copilotMessageComponent.chatMessage.status == ChatMessageStatus.CANCELLED) {
                        // If the message is cancelled, we need to ensure all steps are cancelled
                        copilotMessageComponent.chatMessage.steps.entries.forEach { currentStepEntry ->
                            val currentStep = currentStepEntry.value
                            if (currentStep.isRunning()) {
                                currentStep.setCancelled()
                            }
                        }
                    } else {
                        copilotMessageComponent.chatMessage.steps.put(incomingStep.id, incomingStep)
                    }
                }

                // The step panel is made visible only once some progress has carried steps.
                copilotMessageComponent.stepPanel.isVisible = true
                copilotMessageComponent.stepPanel.updateSteps(copilotMessageComponent.chatMessage.steps.values.toList())
            }

            // The request is kept on the message and also shown as a dialog in the component.
            if (progress.confirmationRequest != null) {
                copilotMessageComponent.chatMessage.confirmationRequest = progress.confirmationRequest
                copilotMessageComponent.addConfirmationDialog(progress.confirmationRequest)
            }

            if (!progress.notifications.isNullOrEmpty()) {
                progress.notifications.forEach { notification ->
                    copilotMessageComponent.chatMessage.notifications.add(notification)
                    copilotMessageComponent.addMessageNotification(notification)
                }
            }

            if (progress.reply != null) {
                if (!progress.annotations.isNullOrEmpty()) {
                    // Each annotation spans the whole reply chunk. For example, at offset 40 a
                    // 12-character reply gives 40 to 52, and the offset then moves to 52.
                    progress.annotations.forEach { annotation ->
                        annotation.startOffset = copilotMessageComponent.offset
                        annotation.stopOffset = annotation.startOffset + progress.reply.length
                        copilotMessageComponent.chatMessage.annotations.add(annotation)
                    }
                }

                // The offset advances even when the text is hidden, so later annotation offsets
                // still count hidden replies.
                copilotMessageComponent.offset += progress.reply.length

                if (!progress.hideText) {
                    copilotMessageComponent.typeWriter.addText(progress.reply)
                }
            }
        }
    }

    override fun onError(error: ConversationError) {
        referencesBuilder = null
        copilotMessageComponent.typeWriter.addOnCompleteListener {
            sessionController.unlockSession()
            // Filtered responses show a filter notice; other errors show message, reason and code,
            // with a missing code shown as 0.
            if (error.responseIsFiltered == true) {
                copilotMessageComponent.setFilter(error.message)
            } else {
                copilotMessageComponent.setError(error.message, error.code?.toInt() ?: 0, error.reason)
            }
            copilotMessageComponent.forceRefreshTopPanel()
            copilotMessageComponent.stepPanel.makeCollapsible(true)
        }

        // A filtered response stops the active responses with true; any other error flushes the
        // type writer, which runs the listener above.
        if (error.responseIsFiltered == true) {
            sessionController.stopActiveResponses(true)
        } else {
            copilotMessageComponent.typeWriter.flush()
        }

        // Removal happens right away here, whereas onComplete removes the response only inside its
        // deferred listener.
        sessionController.removeActiveResponse(copilotMessageComponent)
    }
}
