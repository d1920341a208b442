/*
 * Lazily creates one caching status service under a lock and returns it on every later call.
 */
package com.github.cyvotia.chat.contentExclusion

internal object ContentExclusionStatusServiceProvider {
    private var instance: ContentExclusionStatusService? = null
    fun get(): ContentExclusionStatusService {
        synchronized(this) {
            instance = instance ?: CachingContentExclusionStatusService()
            return instance!!
        }
    }
}
