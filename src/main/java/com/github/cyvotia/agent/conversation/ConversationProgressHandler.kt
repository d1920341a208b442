package com.github.cyvotia.agent.conversation

/**
 * ConversationProgressHandler is responsible for listening to progress events in a conversation.
 */
interface ConversationProgressHandler<in TProgressEvent : ConversationProgressEvent> {
    /**
     * Called when a progress event occurs in the conversation.
     *
     * @param progressEvent The progress event that occurred.
     */
    fun on(progressEvent: TProgressEvent)
}

/**
 * Calls the handlers in iteration order, and an exception from one skips the rest. The iterable is
 * read again on each event, not copied.
 */
fun <TProgressEvent : ConversationProgressEvent> Iterable<ConversationProgressHandler<TProgressEvent>>.merge(): ConversationProgressHandler<TProgressEvent> {
    val handlers = this
    return object : ConversationProgressHandler<TProgressEvent> {
        override fun on(progressEvent: TProgressEvent) {
            handlers.forEach { handler -> handler.on(progressEvent) }
        }
    }
}
