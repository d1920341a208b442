package com.github.cyvotia.chat.rating

import com.github.cyvotia.chat.message.ChatMessage

/**
 * Listens to the rating.
 */
interface RatingListener {
    /**
     * Receives the message after its rating field has been assigned.
     */
    fun onRating(chatMessage: ChatMessage)
}
