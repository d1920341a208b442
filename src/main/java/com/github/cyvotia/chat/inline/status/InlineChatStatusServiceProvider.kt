package com.github.cyvotia.chat.inline.status

/**
 * Provider class to make sure we have a unique instance of [InlineChatStatusService]
 */
internal object InlineChatStatusServiceProvider {
    private var inlineChatStatusService: InlineChatStatusService? = null

    fun get(): InlineChatStatusService {
        synchronized(this) {
            // The first call creates the single InlineStatusService; the lock keeps concurrent
            // first calls from creating two.
            val instance = inlineChatStatusService ?: InlineStatusService()

            inlineChatStatusService = instance
            return instance
        }
    }
}
