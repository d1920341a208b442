package com.github.cyvotia.chat.precondition

import com.github.cyvotia.chat.conversation.agent.CopilotAgentConversationClient
import com.github.cyvotia.lang.agent.NotSignedInException
import com.github.cyvotia.platform.utils.isSuccess
import com.github.cyvotia.platform.utils.runOnPooledThread
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.util.CoroutineScope

import io.ktor.util.collections.ConcurrentMap

import java.util.UUID
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/** Service through which chat preconditions can be subscribed to, listened for, and refreshed. */
internal object PreconditionsService : ChatPreconditionsService {
    private val scope = CoroutineScope("PreconditionsService")
    private val log = GitHubLogger(PreconditionsService::class.java)

    private val conversationClient = CopilotAgentConversationClient()

    /** Map of all registered subscribers. */
    internal val subscribers = ConcurrentMap<String, (ChatPreconditions) -> Unit>()

    /** Queue of jobs to be processed. */
    private val jobQueue = ConcurrentLinkedDeque<Job>()

    /** Whether the job queue is actively processing jobs. */
    private val isRunning = AtomicBoolean(false)

    /** The last-known status of the plugin preconditions. */
    internal var preconditions: ChatPreconditions = ChatPreconditions.UNKNOWN
        /**
         * Runs on whichever thread assigns, either the pooled fetch thread or the listener. An
         * equal value is dropped, so repeated identical results notify nobody.
         */
        private set(value) {
            // Only update subscribers when preconditions change to prevent unnecessary updates.
            if (value != field) {
                field = value
                // Queue jobs to be processed asynchronously.
                subscribers.values.forEach { queueJob(preconditions, it) }
                // Each subscriber gets a job tagged with the new value. A job tagged with an older
                // value is skipped when it runs.
                executeJobsAsync()
            }
        }

    /**
     * Starts an unforced background fetch and registers the listener. The fetched value arrives
     * later through the setter.
     */
    init {
        // Initial values.
        getPreconditions()
        // Listen for updates.
        initPreconditionsListener()
    }

    override fun refreshPreconditions(onComplete: suspend (ChatPreconditions) -> Unit) {
        scope.launch(Dispatchers.Default) {
            // The wait below is capped at 30000 ms (10000 ms × 3 attempts).
            val requestTimeout = 10000
            val requestRetryAttempts = 3
            val future = getPreconditions(true, requestTimeout, requestRetryAttempts)
            // Wait for the async call to complete with a timeout to avoid blocking indefinitely.
            withTimeoutOrNull((requestTimeout * requestRetryAttempts).toLong()) {
                while (!future.isDone) {
                    // Suspend between checks instead of busy-waiting.
                    delay(100L)
                }
            }
            // Called even if the wait timed out, with whatever value is current then, possibly the
            // previous one.
            onComplete(preconditions)
        }
    }

    override fun subscribeToPreconditions(
        subscriber: (ChatPreconditions) -> Unit,
    ): ChatPreconditionsSubscription {
        // A random id per call lets the same lambda subscribe twice and be removed independently.
        val subscriptionId = UUID.randomUUID().toString()
        subscribers[subscriptionId] = subscriber
        // Send an update so that the subscriber may set its initial value.
        queueJob(preconditions, subscriber)
        // The subscriber is already in the map, so if the value changes first, the setter's job
        // delivers the newer value instead.
        executeJobsAsync()
        return object : ChatPreconditionsSubscription {
            // Jobs already queued for this subscriber are not removed and may still be delivered.
            override fun unsubscribe() {
                // Remove the subscription from the map upon disposal.
                subscribers.remove(subscriptionId)
            }
        }
    }

    /**
     * Gets the plugin preconditions status using the Copilot Agent server.
     *
     * @param forceCheck Whether the server should bypass its cache and perform a forced check.
     * @param requestTimeout The timeout in milliseconds for the server request.
     * @param requestRetryAttempts The number of times to retry the request if it fails.
     * @see CopilotAgentConversationClient.checkPreconditions
     */
    @Suppress("SameParameterValue")
    internal fun getPreconditions(
        forceCheck: Boolean = false,
        requestTimeout: Int = 10000,
        requestRetryAttempts: Int = 3,
    ): Future<*> = runOnPooledThread {
        // A failed promise or a null result counts as a failed attempt, the same as a thrown
        // exception. With zero or fewer attempts nothing is fetched and the value is untouched.
        var retries = 0
        while (retries < requestRetryAttempts) {
            try {
                val promise = conversationClient.checkPreconditions(forceCheck)
                val result = promise.blockingGet(requestTimeout)
                if (promise.isSuccess() && result != null) {
                    preconditions = result.toChatPreconditions()
                    return@runOnPooledThread
                }
            } catch (e: NotSignedInException) {
                // If the user is currently logged out, the preconditions call is expected to fail.
                return@runOnPooledThread
            } catch (throwable: Throwable) {
                log.warn("Error occurred trying to get preconditions", throwable)
            }
            // If the fetch attempt fails, increment the attempted retries.
            retries++
            // If the fetch has failed after all retries, set the value to UNKNOWN.
            if (retries == requestRetryAttempts) {
                // Reached only after the last attempt fails. NotSignedInException returns early
                // and keeps the previous value.
                preconditions = ChatPreconditions.UNKNOWN
            }
        }
    }

    /**
     * Initializes the listener for future preconditions updates.
     *
     * This method should be called only once after this object is constructed.
     */
    private fun initPreconditionsListener() {
        // Pushed updates go through the setter, so they notify subscribers the same way fetched
        // ones do.
        ChatPreconditionsListener.onPreconditions { preconditions = it }
    }

    /** Prepares a job in a format executable by the job queue. */
    private fun queueJob(preconditions: ChatPreconditions, subscriber: (ChatPreconditions) -> Unit) {
        jobQueue.addLast(Job(preconditions, subscriber))
    }

    /** Executes the job queue asynchronously. */
    private fun executeJobsAsync(): Future<*> = runOnPooledThread {
        // Only one runner processes the queue at a time.
        while (jobQueue.isNotEmpty() && isRunning.compareAndSet(false, true)) {
            // Jobs run in FIFO order on one pooled thread. A caller that loses the compareAndSet
            // returns at once, leaving its jobs to the running loop.
            while (jobQueue.isNotEmpty()) {
                val job = jobQueue.pollFirst()
                val (jobPreconditions, subscriber) = job
                // Prevent outdated subscribers from being notified upon the next invocation.
                if (jobPreconditions == preconditions) {
                    // Jobs whose value no longer matches the current preconditions are dropped, so
                    // subscribers receive only the latest value.
                    subscriber(jobPreconditions)
                }
            }
            isRunning.set(false)
        }
    }

    private data class Job(val preconditions: ChatPreconditions, val subscriber: (ChatPreconditions) -> Unit)
}
