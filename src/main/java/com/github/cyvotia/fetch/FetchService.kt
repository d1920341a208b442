/*
 * Tracks fetches that are running, keyed by their work-done token, so each can be cancelled or
 * released later. fetch registers a new Fetcher before sending. cancel stops a fetch and
 * unregisters it, complete only unregisters it, and disconnectAll cancels every registered fetch.
 */
package com.github.cyvotia.fetch

import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.intellij.openapi.rd.util.toPromise
import org.jetbrains.concurrency.Promise

class FetchService(private val agentProcessServiceFactory: () -> CopilotAgentProcessService) {
    private val fetchers = mutableMapOf<String, Fetcher>()

    fun fetch(request: FetchRequest): Promise<FetchResult> {
        // A duplicate token is rejected so a second fetch cannot overwrite the first Fetcher and
        // leave it unreachable.
        if (fetchers.containsKey(request.workDoneToken)) throw IllegalStateException("Work done token already in use")

        val fetcher = Fetcher(request, agentProcessServiceFactory(), this)
        fetchers[request.workDoneToken] = fetcher

        return try {
            fetcher.sendAsync().toPromise()
        } catch (e: Exception) {
            // If starting the send fails, the token is unregistered before the exception is
            // rethrown, so the token can be used again.
            complete(request.workDoneToken)
            throw e
        }
    }

    fun cancel(workDoneToken: String) {
        fetchers[workDoneToken]?.cancel()
        complete(workDoneToken)
    }

    fun complete(workDoneToken: String) {
        fetchers.remove(workDoneToken)
    }

    fun disconnectAll() {
        // cancel() removes entries, so iterate over a snapshot of the keys
        fetchers.keys.toList().forEach { cancel(it) }
    }
}
