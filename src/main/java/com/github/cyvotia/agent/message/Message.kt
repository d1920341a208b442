/*
 * Base type for messages, exposing turn, chat mode and contents data.
 */
package com.github.cyvotia.agent.message

import com.github.cyvotia.chat.message.ChatMessageRating

abstract class Message {
    abstract val turnId: String?
    abstract val chatMode: String?
    abstract val customChatModeId: String?
    abstract val contents: Iterable<MessageContent>
    /**
     * Mutable; every message starts UNRATED.
     */
    var rating: ChatMessageRating = ChatMessageRating.UNRATED
}
