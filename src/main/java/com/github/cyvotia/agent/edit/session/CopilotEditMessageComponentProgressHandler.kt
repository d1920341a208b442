/*
 * Turns edit-conversation progress events into updates on one message component and its session
 * controller. onBegin registers the component as an active response and clears its content, and
 * onPartialResult queues result items onto the UI thread, sending text to the component and file
 * text to the document manager. onComplete and onError wait until the typewriter has drained, then
 * unlock the session, record model information and complete the signal that completionJob returns.
 * After the signal completes, the next onBegin replaces it, so one handler can serve later turns.
 */
package com.github.cyvotia.agent.edit.session

import com.github.cyvotia.agent.edit.conversation.ConversationProgressHandler
import com.github.cyvotia.agent.edit.conversation.agent.rpc.message.CopilotEditsConversationResultItem
import com.github.cyvotia.agent.edit.conversation.agent.rpc.message.EditConversationError
import com.github.cyvotia.agent.edit.conversation.agent.rpc.message.FileGenerationStatus
import com.github.cyvotia.agent.edit.message.CopilotEditMessageComponent
import com.github.cyvotia.agent.edit.message.EditMessageDocumentManager
import com.github.cyvotia.chat.conversation.agent.rpc.Unauthorized
import com.github.cyvotia.chat.conversation.agent.rpc.command.ModelInformation
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job

class CopilotEditMessageComponentProgressHandler(
    private val copilotMessageComponent: CopilotEditMessageComponent,
    private val sessionController: SessionController,
    private val log: Logger = GitHubLogger(CopilotEditMessageComponentProgressHandler::class.java),
) : ConversationProgressHandler() {
    /**
     * Receives partial file text for each referenced uri that arrives in partial results.
     */
    private val documentManager = EditMessageDocumentManager(sessionController)
    /**
     * This is a var because onBegin swaps in a fresh deferred after a completed one, and
     * completionJob returns whichever instance is current when it is called.
     */
    private var completionSignal = CompletableDeferred<Unit>()

    override fun onUnauthorized(unauthorized: Unauthorized) {
        // An unauthorized response ends the turn at once, without waiting for the typewriter.
        copilotMessageComponent.setUnexpectedError()
        sessionController.unlockSession()
        completeIfNeeded()
    }

    override fun onBegin(resultItem: CopilotEditsConversationResultItem, disposable: Disposable) {
        // The signal is replaced only once it has completed, so callers already waiting on an
        // unfinished signal keep the same object.
        if (completionSignal.isCompleted) {
            completionSignal = CompletableDeferred()
        }
        // The no-op onCancel means cancelling this entry runs nothing.
        sessionController.activeCopilotResponses[copilotMessageComponent] = ActiveResponse(disposable, onCancel = {})
        log.trace(
            "Setting session conversation id to ${resultItem.editConversationId}, set turnId to ${resultItem.editTurnId}",
        )
        sessionController.session.conversationId = resultItem.editConversationId
        // The content is cleared so the new turn's text replaces the previous text instead of
        // being appended to it.
        copilotMessageComponent.editMessage.content.clear()
        copilotMessageComponent.editMessage.turnId = resultItem.editTurnId
    }

    override fun onComplete(result: List<CopilotEditsConversationResultItem>) {
        // Wait for all queued content to be displayed before cleaning up
        runWhenTypewriterComplete {
            sessionController.unlockSession()
            sessionController.removeActiveResponse(copilotMessageComponent)
            copilotMessageComponent.updateActions()
            // Model details come from the first result item only, and an empty result sets the
            // model information to null.
            val modelInfo = if (result.isNotEmpty()) {
                ModelInformation(
                    modelName = result.first().modelName,
                    modelProviderName = result.first().modelProviderName,
                    modelBillingMultiplier = result.first().modelBillingMultiplier
                )
            } else {
                null
            }
            copilotMessageComponent.editMessage.modelInformation = modelInfo
            copilotMessageComponent.updateModelPanel(modelInfo)
        }
        copilotMessageComponent.typeWriter.flush()
        copilotMessageComponent.loadingPanel.isVisible = false
    }

    override fun onPartialResult(partialResult: List<CopilotEditsConversationResultItem>) {
        // The items are handled in a later UI-thread event, and an empty list changes nothing.
        ApplicationManager.getApplication().invokeLater {
            if (partialResult.isEmpty()) {
                return@invokeLater
            }

            // Handle each partial result in the list
            partialResult.forEach { partialResultItem ->
                handlePartialResultItem(partialResultItem)
            }
        }
    }

    override fun onError(error: EditConversationError) {
        runWhenTypewriterComplete {
          sessionController.unlockSession()
          if(error.responseIsFiltered == true) {
              copilotMessageComponent.setFilter(error.message)
          } else {
              copilotMessageComponent.setError(error.message, error.code?.toInt(), error.reason, error.modelName, error.modelProviderName)
          }
          copilotMessageComponent.forceRefreshTopPanel()
          // The value is null only when all three fields are null. For example, a billing
          // multiplier given alone still produces a ModelInformation with a null name and a null
          // provider.
          val modelInfo = if (error.modelName == null && error.modelProviderName == null && error.modelBillingMultiplier == null) {
              null
          } else {
              ModelInformation(modelName = error.modelName, modelProviderName = error.modelProviderName, modelBillingMultiplier = error.modelBillingMultiplier)
          }
          copilotMessageComponent.editMessage.modelInformation = modelInfo
          copilotMessageComponent.updateModelPanel(modelInfo)
        }
        copilotMessageComponent.loadingPanel.isVisible = false
        
        // A filtered error passes true to stopActiveResponses instead of flushing, and
        // ActiveResponse.cancel skips its onCancel when passed true.
        if(error.responseIsFiltered == true) {
            sessionController.stopActiveResponses(true)
        } else {
            // flush the typewriter once we get an unfiltered error
            copilotMessageComponent.typeWriter.flush()
        }
        // Unlike onComplete, the active response is removed at once here rather than after the
        // typewriter finishes.
        sessionController.removeActiveResponse(copilotMessageComponent)
    }

    private fun handlePartialResultItem(partialResultItem: CopilotEditsConversationResultItem) {
        // When no code blocks are found, the raw response is shown as plain text, with null
        // becoming an empty string, and no file edit is recorded.
        if (partialResultItem.fileGenerationStatus == FileGenerationStatus.NoCodeBlocksFound.value) {
            copilotMessageComponent.updateContent(partialResultItem.rawResponse ?: "")
            return
        }

        if (partialResultItem.editDescription != null) {
            // Add file reference if available
            if (partialResultItem.uri.isNullOrBlank().not() && partialResultItem.basename.isNullOrBlank().not()) {
                copilotMessageComponent.addFileReference(partialResultItem.basename, partialResultItem.uri)
            }

            copilotMessageComponent.updateContent("\n${partialResultItem.editDescription}\n")
        }

        // partial text may contain updated content for the referenced file uri
        if (partialResultItem.uri.isNullOrBlank()) {
            return
        }

        // Blank partial text is skipped, so no empty edit reaches the document manager.
        if (!partialResultItem.partialText.isNullOrBlank()) {
            documentManager.addDocumentEdit(partialResultItem.uri, partialResultItem.partialText)
        }
    }

    override fun completionJob(): Job = completionSignal

    /**
     * The finally block completes the signal even when the action throws, so completionJob waiters
     * are not left hanging.
     */
    private fun runWhenTypewriterComplete(action: () -> Unit) {
        val guardedAction = {
            try {
                action()
            } finally {
                completeIfNeeded()
            }
        }

        if (copilotMessageComponent.typeWriter.isComplete()) {
            guardedAction()
        } else {
            copilotMessageComponent.typeWriter.addOnCompleteListener {
                guardedAction()
            }
        }
    }

    /**
     * The guard makes completion idempotent across the unauthorized, complete and error paths.
     */
    private fun completeIfNeeded() {
        if (!completionSignal.isCompleted) {
            completionSignal.complete(Unit)
        }
    }
}
