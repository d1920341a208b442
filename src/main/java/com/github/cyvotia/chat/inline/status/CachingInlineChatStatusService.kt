package com.github.cyvotia.chat.inline.status

/**
 * Service which lays on top [InlineChatStatusService] to cache the files that can be checked asynchronously,
 * specifically the opened files.
 */
interface CachingInlineChatStatusService {
    /**
     * This function would indicate if the conversation can be displayed for the current file
     * @param fileUri the current file path
     * @return true if enabled
     */
    fun isEnabledForFile(fileUri: String): Boolean

    /**
     * This function would indicate if the conversation can be displayed globally
     * @return true if enabled
     */
    fun isGloballyEnabled(): Boolean


    /**
     * Add a subscriber that will be executed once the inline chat has been disabled
     * @param [subscriber] The function executed once disabled
     * @return [InlineChatStatusSubscription] to unsubscribe
     */
    fun onGloballyDisabled(subscriber: () -> Unit): InlineChatStatusSubscription

    /**
     * Returns the shared instance held by the provider; every call returns the same object, so the
     * open-file listeners are registered only once.
     */
    companion object {
        /**
         * Initialise the service and return the same instance
         * @return [CachingInlineChatStatusService]
         */
        fun init() = CachingInlineChatStatusServiceProvider.get()

    }
}
