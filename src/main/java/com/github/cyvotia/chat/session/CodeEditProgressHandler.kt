/*
 * Progress handler that acts only when a conversation turn completes: it turns the reported
 * updated documents into a DocumentDiff against the given editor and stores it as the message's
 * full diff.
 */
package com.github.cyvotia.chat.session

import com.github.cyvotia.chat.conversation.ConversationProgressHandler
import com.github.cyvotia.chat.conversation.agent.rpc.message.ConversationProgressValue
import com.github.cyvotia.chat.message.CopilotMessageComponent
import com.github.cyvotia.chat.message.codeblock.diff.DocumentDiff
import com.intellij.openapi.editor.Editor

class CodeEditProgressHandler(
    private val messageComponent: CopilotMessageComponent,
    private val editor: Editor
) : ConversationProgressHandler() {
    override fun onComplete(progress: ConversationProgressValue) {
        // When updatedDocuments is null, nothing is assigned and any earlier fullDiff is kept.
        progress.updatedDocuments?.toList()?.let { docs ->
            messageComponent.chatMessage.fullDiff = DocumentDiff(docs, editor)
        }
    }
}
