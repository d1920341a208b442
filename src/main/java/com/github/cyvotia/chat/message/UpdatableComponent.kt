package com.github.cyvotia.chat.message

/**
 * An interface for components that can be updated with new content.
 */
interface UpdatableComponent {
    /**
     * TypeWriter calls this on the event dispatch thread, once per chunk or once with all
     * remaining text on flush.
     */
    fun updateContent(content: String)

    /**
     * TypeWriter calls this when it processes DONE, but not after an error in processing.
     */
    fun noMoreUpdates()
}
