/*
 * Listener interface and topic through which rating changes are broadcast on CopilotMessageBus.
 */
package com.github.cyvotia.agent.rating

import com.github.cyvotia.agent.message.Message
import com.github.cyvotia.agent.messageBus.Topic
import com.github.cyvotia.chat.message.ChatMessageRating

interface RatingEventListener {
    /**
     * Called after the rating field of the message has been set to rating.
     */
    fun onRating(message: Message, rating: ChatMessageRating)

    companion object {
        /**
         * The topic to be used for rating events.
         */
        val TOPIC = Topic(RatingEventListener::class.java)
    }
}
