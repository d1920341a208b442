/*
 * Lazily creates one CachingStatusService under a lock and stores it, so later get() calls return
 * that instance.
 */
package com.github.cyvotia.chat.inline.status

internal object CachingInlineChatStatusServiceProvider {
    private var instance: CachingInlineChatStatusService? = null

    fun get(): CachingInlineChatStatusService {
        synchronized(this) {
            val instance = this.instance ?: CachingStatusService()

            this.instance = instance
            return instance
        }
    }
}
