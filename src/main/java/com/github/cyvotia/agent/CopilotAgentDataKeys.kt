/*
 * Typed IntelliJ DataKey constants for passing Copilot agent values through a DataContext: the
 * message bus, input settings (model, chat mode, context files, current-file flag, agent slug),
 * the session and message, and code-block details. Each key's type parameter fixes what getData
 * returns, and each string name must stay distinct so providers and readers meet on the same key.
 */
package com.github.cyvotia.agent

import com.github.cyvotia.agent.message.Message
import com.github.cyvotia.agent.messageBus.CopilotMessageBus
import com.github.cyvotia.agent.session.Session
import com.github.cyvotia.chat.conversation.agent.rpc.command.CopySource
import com.github.cyvotia.chat.input.ChatMode
import com.github.cyvotia.chat.input.ModelId
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.vfs.VirtualFile

object CopilotAgentDataKeys {
    val MESSAGE_BUS = DataKey.create<CopilotMessageBus>("copilot.agent.message.bus")
    val MODEL_ID = DataKey.create<ModelId>("copilot.agent.input.model.id")
    val CHAT_MODE = DataKey.create<ChatMode>("copilot.agent.input.chatMode")
    val CONTEXT_FILES = DataKey.create<List<VirtualFile>>("copilot.agent.input.context.files")
    val SESSION = DataKey.create<Session>("copilot.agent.session")
    val MESSAGE = DataKey.create<Message>("copilot.agent.message")
    /**
     * Boxed Boolean: getData returns null when no provider supplies it, so readers must treat a
     * missing flag apart from false.
     */
    val INCLUDE_CURRENT_FILE = DataKey.create<Boolean>("copilot.agent.input.include.current.file")
    val AGENT_SLUG = DataKey.create<String>("copilot.agent.input.agent.slug")
    val CODE_BLOCK_EDITOR = DataKey.create<EditorEx>("copilot.agent.code.block.editor")
    /**
     * Pairs with CODE_BLOCK_EDITOR and CODE_BLOCK_COPY_SOURCE to describe one code block to an
     * action.
     */
    val CODE_BLOCK_INDEX = DataKey.create<Int>("copilot.agent.code.block.index")
    val CODE_BLOCK_COPY_SOURCE = DataKey.create<CopySource>("copilot.agent.code.block.copy.source")
}
