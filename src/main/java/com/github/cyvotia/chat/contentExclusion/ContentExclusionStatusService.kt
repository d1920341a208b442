package com.github.cyvotia.chat.contentExclusion

import java.util.concurrent.CompletableFuture

/**
 * isExcludedFuture signals when a file's status is available, and isExcluded then reads it
 * synchronously. The info panel uses them in that order.
 */
interface ContentExclusionStatusService {
    /**
     * Both this and the top-level ContentExclusionStatusService() function return the provider's
     * single instance.
     */
    companion object {
        /**
         * Returns the shared instance of [ContentExclusionStatusService].
         */
        fun init(): ContentExclusionStatusService = ContentExclusionStatusServiceProvider.get()
    }

    /**
     * Checks if the given file is excluded by content exclusion.
     *
     * @param fileUri The URI of the file to check.
     * @return Returns true if the file is excluded, false otherwise.
     */
    fun isExcluded(fileUri: String): Boolean

    /**
     * Checks if the given file is excluded by content exclusion asynchronously.
     *
     * @param fileUri The URI of the file to check.
     * @return Returns a CompletableFuture that completes once the exclusion status of the file is available, or null.
     */
    fun isExcludedFuture(fileUri: String): CompletableFuture<Void>?

    /**
     * Returns the reason why a file is blocked, if it is blocked.
     *
     * @param fileUri The URI of the file to check.
     * @return Returns the reason why the file is blocked, or null if it is not blocked.
     */
    fun blockedReason(fileUri: String): String?
}
