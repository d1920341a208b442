/*
 * Defines a JSON-RPC request without parameters that fetches persistence settings as a
 * ConversationPersistenceResponse.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand

/**
 * Command to get conversation persistence configuration.
 */
class ConversationPersistenceCommand : JsonRpcCommand<ConversationPersistenceResponse> {
    override fun getCommandName(): String = COMMAND_NAME
    /**
     * A plain class literal works because the reply type has no generic parameters.
     */
    override fun getResponseType(): Class<ConversationPersistenceResponse> = ConversationPersistenceResponse::class.java

    companion object {
        const val COMMAND_NAME = "conversation/persistence"
    }
}
