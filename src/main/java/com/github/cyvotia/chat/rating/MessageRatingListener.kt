/*
 * Declares a message-bus topic for message ratings. Its companion also implements RatingListener,
 * so calling onRating on the companion publishes the message to every subscriber of that topic.
 */
package com.github.cyvotia.chat.rating

import com.github.cyvotia.chat.message.ChatMessage
import com.github.cyvotia.platform.utils.events.ProjectLevelTopicRegistrar
import com.intellij.openapi.application.ApplicationManager

/**
 * Listens to the rating of a message
 */
interface MessageRatingListener {
    fun onRating(chatMessage: ChatMessage)

    companion object :
	ProjectLevelTopicRegistrar<MessageRatingListener>("copilot.chat.message.rating", MessageRatingListener::class.java),
	RatingListener {

	// Publishes synchronously on the application bus, so all subscribers run before this call
	// returns.
	override fun onRating(chatMessage: ChatMessage) =
	    ApplicationManager.getApplication().messageBus.syncPublisher(topic).onRating(chatMessage)
    }
}
