package com.github.cyvotia.chat.inline.status

/**
 * Tells whether inline chat is available: globally (signed in, preconditions met) and for a file
 * (not blocked by content exclusion).
 */
interface InlineChatStatusService {
    /**
     * Runs [block] once the file is known to be usable; does nothing while globally disabled or
     * when the file is blocked.
     * @param fileUri the URI of the file to check
     */
    fun ifEnabledForFile(fileUri: String, block: () -> Unit)

    /**
     * Add a subscriber that runs each time inline chat becomes globally enabled
     * @return [InlineChatStatusSubscription] to unsubscribe
     */
    fun onGloballyEnabled(subscriber: () -> Unit): InlineChatStatusSubscription

    /**
     * Add a subscriber that runs each time inline chat becomes globally disabled
     * @return [InlineChatStatusSubscription] to unsubscribe
     */
    fun onGloballyDisabled(subscriber: () -> Unit): InlineChatStatusSubscription

    /**
     * Returns the shared instance held by the provider, so its status subscriptions are made once.
     */
    companion object {
        /**
         * Initialise the service and return the same instance
         * @return [InlineChatStatusService]
         */
        fun init() = InlineChatStatusServiceProvider.get()
    }
}
