/*
 * Rates a chat message through toggle actions. isSelected compares the rating of the message in
 * the data context with this action's rating. setSelected sends that rating, or UNRATED when
 * toggled off, to the language server. It then stores the rating on the message and publishes it
 * on RatingEventListener.TOPIC.
 */
package com.github.cyvotia.agent.rating

import com.github.cyvotia.agent.CopilotAgentDataKeys
import com.github.cyvotia.chat.conversation.agent.rpc.Document
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationRatingCommand
import com.github.cyvotia.chat.message.ChatMessageRating
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.lang.agent.rateConversationMessage
import com.github.cyvotia.platform.utils.currentEditor
import com.github.cyvotia.platform.utils.file
import com.github.cyvotia.platform.utils.uri
import com.github.cyvotia.util.getCurrentEditor
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.actionSystem.ToggleAction

import javax.swing.Icon

sealed class RatingAction(
    text: String,
    description: String,
    icon: Icon,
    rating: ChatMessageRating
) : ToggleAction(text, description, icon) {

    /**
     * Resolved on the first rating, not when the action is constructed.
     */
    private val agentService: CopilotAgentProcessService by lazy { CopilotAgentProcessService.getInstance() }

    private val rating: ChatMessageRating = rating

    /**
     * isSelected and update run on the event dispatch thread.
     */
    override fun getActionUpdateThread() = ActionUpdateThread.EDT

    override fun setSelected(e: AnActionEvent, state: Boolean) {
        if (state) {
            updateRating(e)
        } else {
            // Reset to no rating when toggling off
            updateRating(e, ChatMessageRating.UNRATED)
        }
    }

    override fun isSelected(e: AnActionEvent): Boolean {
        val message = e.getData(CopilotAgentDataKeys.MESSAGE) ?: return false
        return message.rating == rating
    }

    /**
     * Returns silently if the session, message or turn id is missing; without a message bus, the
     * server is still told but the message and listeners are not updated.
     */
    private fun updateRating(e: AnActionEvent, rating: ChatMessageRating = this.rating) {
        val session = e.getData(CopilotAgentDataKeys.SESSION) ?: return
        val message = e.getData(CopilotAgentDataKeys.MESSAGE) ?: return
        val turnId = message.turnId ?: return

        // send to the language server
        val document: Document? = getCurrentEditor(e.dataContext) { e.project?.currentEditor }
            ?.file
            ?.let { Document(it.uri) }
        thisLogger().debug("Rating chat message ${turnId} as helpful}")
        // The document is the current editor's file, or null when there is no editor or file.
        val command = ConversationRatingCommand(session.source.rpcValue, turnId, rating.value, document)
        agentService.rateConversationMessage(command)

        // update the ui to reflect the rating
        val messageBus = e.getData(CopilotAgentDataKeys.MESSAGE_BUS) ?: return
        message.rating = rating
        // Listeners run synchronously before this method returns.
        messageBus.syncPublisher(RatingEventListener.TOPIC).onRating(message, rating)
    }
}
