/*
 * Handles ShareFeedback, a content with no payload: writing produces null and reading ignores its
 * input and returns the single ShareFeedback instance.
 */
package com.github.cyvotia.agent.message.serialize

import com.github.cyvotia.agent.message.MessageContent

internal object ShareFeedbackMessageContentSerializer : TypedMessageContentSerializer<MessageContent.ShareFeedback>() {
    override val messageType: Class<MessageContent.ShareFeedback>
        get() = MessageContent.ShareFeedback::class.java
    override val messageTypeName: String
        get() = "ShareFeedback"

    override fun serializeTyped(message: MessageContent.ShareFeedback): String? {
        return null
    }

    /**
     * Unlike the other typed serializers here, no null or empty check is made, since the input is
     * never read.
     */
    override fun deserializeTyped(serialized: String?): MessageContent.ShareFeedback {
        return MessageContent.ShareFeedback
    }
}
