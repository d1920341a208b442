package com.github.cyvotia.github.codingAgent.view

import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Manages background polling for PR status updates in the Coding Agent panel.
 * This class is responsible for:
 * - Starting and stopping background polling
 * - Managing polling job lifecycle
 * - Handling polling failures and retries
 * - Checking if polling is active
 */
class PollingManager(
    private val coroutineScope: CoroutineScope,
    private val log: Logger = GitHubLogger(PollingManager::class.java),
) {
    private var pollingJob: Job? = null

    /**
     * Starts background polling at a fixed interval.
     * Polling will automatically stop after consecutive failures.
     *
     * @param refreshFunction The suspending function to call for each poll
     */
    @Synchronized
    fun startStatusPolling(refreshFunction: suspend () -> Unit) {
        // A call while a job is active does nothing, and its refreshFunction is dropped.
        if (pollingJob?.isActive == true) {
            return
        }

        pollingJob = coroutineScope.launch(Dispatchers.IO) {
            var consecutiveFailures = 0
            val maxFailures = Constants.MAX_POLLING_CONSECUTIVE_FAILURES

            while (isActive &&
                consecutiveFailures < maxFailures
            ) {
                // The wait comes first, so the first refresh runs 60 seconds after start, not at
                // once.
                delay(Constants.POLLING_INTERVAL_MS)
                try {
                    refreshFunction()
                    consecutiveFailures = 0 // Reset on success
                } catch (e: Exception) {
                    // Three failures in a row end the loop; any success resets the count to zero.
                    consecutiveFailures++
                    log.warn("Polling refresh failed (attempt $consecutiveFailures): ${e.message}", e)
                }
            }

            log.warn("Stopping polling after $maxFailures consecutive failures")
        }
    }

    /**
     * Stops the background polling.
     */
    @Synchronized
    fun stopPolling() {
        // The job is cleared at once, so isPolling is false right away and a later start launches
        // a fresh job.
        pollingJob?.cancel()
        pollingJob = null
    }

    /**
     * Checks if polling is currently active.
     *
     * @return true if polling is running, false otherwise
     */
    @Synchronized
    fun isPolling(): Boolean {
        return pollingJob?.isActive == true
    }
}
