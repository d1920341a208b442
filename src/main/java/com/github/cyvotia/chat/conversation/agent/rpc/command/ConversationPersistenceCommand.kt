package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand

/**
 * Command to get conversation persistence configuration.
 */
class ConversationPersistenceCommand : JsonRpcCommand<ConversationPersistenceResponse> {
    override val commandName: String
        get() = COMMAND_NAME
    /**
     * The response is a single non-generic object, so a plain Class is enough for Gson to
     * deserialize it.
     */
    override val responseType: Class<ConversationPersistenceResponse>
        get() = ConversationPersistenceResponse::class.java

    companion object {
        const val COMMAND_NAME = "conversation/persistence"
    }
}
