/*
 * Converts an AgentRound message to and from JSON. Only the wrapped agentRound object is stored,
 * and it is wrapped again on read.
 */
package com.github.cyvotia.agent.message.serialize

import com.github.cyvotia.agent.message.MessageContent
import com.github.cyvotia.chat.conversation.agent.rpc.message.AgentRound

/**
 * Serializer for AgentRound messages
 */
object AgentRoundMessageContentSerializer : TypedMessageContentSerializer<MessageContent.AgentRound>() {

    override val messageType: Class<MessageContent.AgentRound> = MessageContent.AgentRound::class.java

    override val messageTypeName: String = "AgentRound"

    override fun serializeTyped(message: MessageContent.AgentRound): String? {
        return gson.toJson(message.agentRound)
    }

    override fun deserializeTyped(serialized: String?): MessageContent.AgentRound {
        // Null or empty input fails with IllegalArgumentException before gson sees it.
        require(!serialized.isNullOrEmpty()) { "Serialized content cannot be null or empty" }
        // The stored JSON holds only the inner round, so it is parsed as AgentRound and then put
        // back in its wrapper.
        val agentRound = gson.fromJson(serialized, AgentRound::class.java)
        return MessageContent.AgentRound(agentRound)
    }
}
