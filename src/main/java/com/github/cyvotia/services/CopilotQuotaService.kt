package com.github.cyvotia.services

import com.github.cyvotia.chat.conversation.agent.rpc.command.CheckQuotaCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.QuotaResponse
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.status.CopilotAuthStatus
import com.github.cyvotia.status.CopilotAuthStatusSubscription
import com.github.cyvotia.status.subscribeToCopilotAuthStatus
import com.github.cyvotia.util.LoggerUtil
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.io.await
import java.time.Instant
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/**
 * Application-level service to fetch and cache Copilot quota information.
 */

@Service(Service.Level.APP)
class CopilotQuotaService(private val coroutineScope: CoroutineScope) : Disposable {
    private val LOG = Logger.getInstance(CopilotQuotaService::class.java)
    
    private var lastFetchTime: Instant? = null
    /**
     * Set only from a non-null response and cleared together with lastFetchTime in clearCache.
     */
    private var cachedQuotaResponse: QuotaResponse? = null
    /**
     * Data is fresh while now < lastFetchTime + 20 s; fetched at t=0 s, it is reused through
     * t=19.999 s.
     */
    private val cacheValidityPeriodInSeconds: Long = 20 // Cache data for 20 seconds
    private var authStatusSubscription: CopilotAuthStatusSubscription? = null
    /**
     * Ensures at most one background fetch runs at a time.
     */
    private val isRefreshing = AtomicBoolean(false)
    /** Raised by clearCache, so a fetch started before it does not write its result back. */
    private val cacheGeneration = AtomicInteger()

    companion object {
        fun getInstance(): CopilotQuotaService = service<CopilotQuotaService>()
    }

    init {
        // Sign-in starts a fetch; any other status drops the signed-out session's cached quota.
        authStatusSubscription = subscribeToCopilotAuthStatus { status ->
            when (status) {
                is CopilotAuthStatus.Ready-> {
                    // User signed in - refresh data
                    LOG.debug("User signed in (Ready status), refreshing quota data for user: ${status.user.name}")
                    refreshQuotaInBackground()
                }
                else -> {
                    // User signed out or in error state - clear cache
                    LOG.debug("Copilot auth status changed to: ${status::class.simpleName}, clearing quota cache")
                    clearCache()
                }
            }
        }
    }

    /**
     * Fetches quota information from the Copilot LSP server, blocking until the result arrives.
     * The result is cached if successful
     * to avoid excessive calls to the server within a short period.
     *
     * @return QuotaResponse containing the quota data if successful, or null if an error occurred.
     */
    fun fetchQuotaInfo(): QuotaResponse? {
        // Taken before the request, so the 20 s window here starts at request time, not response
        // time.
        val currentTime = Instant.now()
        val generation = cacheGeneration.get()
        
        // Return cached response if still valid
        if (lastFetchTime != null && currentTime.isBefore(lastFetchTime!!.plusSeconds(cacheValidityPeriodInSeconds))) {
            if (cachedQuotaResponse != null) {
                return cachedQuotaResponse
            }
        }

        // Blocks the calling thread for up to 20 s (20000 ms).
        return try {
            // Fetch fresh data synchronously
            val timeout = TimeUnit.SECONDS.toMillis(20).toInt()
            val promise = CopilotAgentProcessService.getInstance()
                .executeCommand(CheckQuotaCommand())
                .onError(LoggerUtil.LogAsDebug)

            // A timeout, error or wrong response type ends in the catch and returns null, leaving
            // the cache unchanged.
            val newQuota = promise.blockingGet(timeout)
            
            if (newQuota != null && generation == cacheGeneration.get()) {
                lastFetchTime = currentTime
                cachedQuotaResponse = newQuota
            }
            newQuota
        } catch (e: Exception){
            null
        }
    }

    /**
     * Gets cached quota information without blocking on server calls.
     * Use this for UI operations that need non-blocking access to quota data.
     * If the cache has expired or is empty, a background refresh is started and
     * the currently cached data (possibly stale or null) is returned.
     */
    fun getCachedQuotaInfo(): QuotaResponse? {
        val currentTime = Instant.now()
        
        // Return cached response if still valid
        if (lastFetchTime != null && currentTime.isBefore(lastFetchTime!!.plusSeconds(cacheValidityPeriodInSeconds))) {
            if (cachedQuotaResponse != null) {
                return cachedQuotaResponse
            }
        }
        // Returns at once. This refresh's result appears only on a later call; stale data is
        // returned meanwhile if present.
        refreshQuotaInBackground()
        return cachedQuotaResponse
    }

    /**
     * Triggers a background refresh of quota data using coroutines without blocking the caller.
     * This method fetches quota data using coroutines and updates the cache directly.
     * The coroutine is automatically managed by the service's coroutine scope.
     */
    fun refreshQuotaInBackground() {
        // Prevent duplicate refresh calls
        if (!isRefreshing.compareAndSet(false, true)) {
            // Another caller already claimed the flag through compareAndSet, so this request needs
            // no fetch of its own.
            LOG.debug("Quota refresh already in progress, skipping duplicate request")
            return
        }

        coroutineScope.launch {
            // finally always clears isRefreshing, so a failed or timed-out fetch does not block
            // later refreshes.
            try {
                LOG.debug("Starting background quota refresh using coroutines")
                val generation = cacheGeneration.get()
                
                val timeout = TimeUnit.SECONDS.toMillis(20)
                
                // Use coroutine-native API
                val quotaResponse = withTimeout(timeout) {
                    val promise = CopilotAgentProcessService.getInstance()
                        .executeCommand(CheckQuotaCommand())
                        .onError(LoggerUtil.LogAsDebug)
                    
                    // Convert Promise to coroutine and await result directly
                    promise.await()
                }
                
                // Update cache directly
                if (quotaResponse != null && generation == cacheGeneration.get()) {
                    // Unlike fetchQuotaInfo, this window starts when the response arrives.
                    lastFetchTime = Instant.now()
                    cachedQuotaResponse = quotaResponse
                    LOG.debug("Successfully refreshed quota data in background using coroutines")
                } else {
                    LOG.debug("Failed to refresh quota data - received null response")
                }
                
            } catch (e: Exception) {
                LOG.debug("Background quota refresh failed", e)
            } finally {
                // Reset the refreshing flag
                isRefreshing.set(false)
            }
        }
    }

    /**
     * Clears the cached quota data.
     * Used when the authentication status changes.
     */
    private fun clearCache() {
        // A fetch already in flight then drops its result, so the cleared cache stays empty.
        cacheGeneration.incrementAndGet()
        cachedQuotaResponse = null
        lastFetchTime = null
    }

    /**
     * Disposes the service and cleans up the coroutine scope.
     */
    override fun dispose() {
        // Unsubscribing first keeps auth events from launching refreshes on the cancelled scope.
        authStatusSubscription?.unsubscribe()
        coroutineScope.cancel()
        clearCache()
    }
}
