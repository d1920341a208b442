package com.github.cyvotia.agent.edit.session

import com.github.cyvotia.agent.edit.conversation.ConversationProgressHandler
import com.github.cyvotia.agent.edit.conversation.agent.rpc.message.CopilotEditsConversationResultItem
import com.github.cyvotia.agent.edit.message.EditMessage
import com.intellij.openapi.Disposable

/**
 * A progress handler that stores the turn id on the message when a response begins.
 */
class UserEditMessageComponentProgressHandler(
    private val message: EditMessage,
) : ConversationProgressHandler() {
    /**
     * Each begin event overwrites any earlier turn id on this message with the result item's edit
     * turn id.
     */
    override fun onBegin(resultItem: CopilotEditsConversationResultItem, disposable: Disposable) {
        message.turnId = resultItem.editTurnId
    }
}
