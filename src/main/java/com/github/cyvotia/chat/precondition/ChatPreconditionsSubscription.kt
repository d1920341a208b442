package com.github.cyvotia.chat.precondition

/**
 * Represents a subscription to chat preconditions. Subscriptions should call [unsubscribe] when
 * disposed.
 */
interface ChatPreconditionsSubscription {
    /**
     * Disposes this subscription and removes it from the active subscriptions. This method
     * should be called at the appropriate time (e.g., when a UI component becomes hidden) to ensure
     * resources are properly released.
     */
    fun unsubscribe()
}
