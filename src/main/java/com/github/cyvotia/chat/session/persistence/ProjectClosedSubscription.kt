package com.github.cyvotia.chat.session.persistence

// Unsubscribe from project close event
interface ProjectClosedSubscription {
    /**
     * After this, later project closes no longer reach the registered listener.
     */
    fun unsubscribe()
}
