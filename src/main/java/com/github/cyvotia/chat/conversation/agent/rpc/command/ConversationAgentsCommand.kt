/*
 * Request for the conversation agents, holding no fields, whose reply type is an array of
 * ConversationAgent.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand

class ConversationAgentsCommand: JsonRpcCommand<Array<ConversationAgent>> {
    override fun getCommandName(): String = COMMAND_NAME

    /**
     * An array class keeps its ConversationAgent element type at runtime.
     */
    override fun getResponseType(): Class<Array<ConversationAgent>> = Array<ConversationAgent>::class.java

    companion object {
        const val COMMAND_NAME = "conversation/agents"
    }
}
