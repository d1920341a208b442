/*
 * Builds the diff view for a code block's suggested edit by wrapping the conversation service,
 * turn id and editor in a DiffPanelContainer.
 */
package com.github.cyvotia.chat.message.codeblock.diff

import com.github.cyvotia.chat.conversation.ConversationService
import com.github.cyvotia.chat.conversation.agent.rpc.UpdatedDocument
import com.intellij.openapi.editor.Editor

object CodeBlockDiffComponentFactory {
    fun createDiffComponent(
        conversationService: ConversationService,
        turnId: String?,
        editor: Editor,
        updatedDocuments: List<UpdatedDocument>
    ): DiffPanelContainer {
        return DiffPanelContainer(
            conversationService,
            turnId,
            editor,
            updatedDocuments.first()
        )
    }
}
