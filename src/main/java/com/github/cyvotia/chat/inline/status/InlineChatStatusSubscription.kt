package com.github.cyvotia.chat.inline.status

/**
 * Handle returned when subscribing; unsubscribe removes that subscriber so it no longer runs.
 */
interface InlineChatStatusSubscription {
    /**
     * Stops the subscription from being executed
     */
    fun unsubscribe()
}
