/*
 * Tracks whether inline chat is usable overall by feeding auth readiness and chat preconditions
 * into a GlobalStatus. Subscribers are notified only when the combined result flips, enabled or
 * disabled. Subscribers sit in concurrent maps keyed by random UUIDs, and each returned
 * subscription removes its own entry. Per-file checks are gated first on the global status, then
 * on the file status service.
 */
package com.github.cyvotia.chat.inline.status

import com.github.cyvotia.chat.precondition.ChatPreconditionsService
import com.github.cyvotia.status.CopilotAuthStatusService
import com.github.cyvotia.status.FileStatusService
import com.github.cyvotia.status.isNotBlocked
import com.github.cyvotia.status.isReady
import io.ktor.util.collections.ConcurrentMap
import java.util.UUID

/**
 * Implementation of the inline service
 */
data class InlineStatusService(
    private val authStatusService: CopilotAuthStatusService = CopilotAuthStatusService,
    private val preconditionsService: ChatPreconditionsService = ChatPreconditionsService(),
    private val fileStatusService: FileStatusService = FileStatusService.DEFAULT,
) : InlineChatStatusService {
    private val globalStatus = GlobalStatus()
    private val globallyEnabledSubscribers = ConcurrentMap<String, () -> Unit>()
    private val globallyDisabledSubscribers = ConcurrentMap<String, () -> Unit>()

    init {
        subscribeToAuthStatus()
        subscribeToPreconditions()
    }

    override fun ifEnabledForFile(fileUri: String, block: () -> Unit) {
        // While globally off, block is never called. Otherwise a file status error still runs
        // block, and a success runs it only if the file is not blocked.
        if (!globalStatus.isOk) return
        fileStatusService.checkFileStatus(
            fileUri = fileUri,
            onError = { block() },
            onSuccess = { if (it.isNotBlocked) block() },
        )
    }

    override fun onGloballyEnabled(subscriber: () -> Unit): InlineChatStatusSubscription {
        val id = generateId()
        globallyEnabledSubscribers[id] = subscriber

        return subscription { globallyEnabledSubscribers.remove(id) }
    }

    override fun onGloballyDisabled(subscriber: () -> Unit): InlineChatStatusSubscription {
        val id = generateId()
        globallyDisabledSubscribers[id] = subscriber

        return subscription { globallyDisabledSubscribers.remove(id) }
    }


    /**
     * Holding the lock across the flag write and checkGlobalStatus stops an auth update and a
     * preconditions update from interleaving between setting a flag and reading hasChanged.
     */
    private fun subscribeToAuthStatus() = authStatusService.subscribe { status ->
        synchronized(this@InlineStatusService) {
            globalStatus.isAuthOk = status.isReady
            checkGlobalStatus()
        }
    }

    private fun subscribeToPreconditions() = preconditionsService.subscribeToPreconditions { preconditions ->
        synchronized(this@InlineStatusService) {
            globalStatus.arePreconditionsMet = preconditions.status().isOk()
            checkGlobalStatus()
        }
    }

    private fun checkGlobalStatus() = synchronized(this) {
        // Example: auth becomes ready while preconditions are already met, so isOk goes from false
        // to true, hasChanged is true and the enabled subscribers run. A repeated ready status
        // leaves hasChanged false, and nothing fires.
        if (globalStatus.hasChanged)
            if (globalStatus.isOk) globallyEnabledSubscribers.values.forEach { it() }
            else globallyDisabledSubscribers.values.forEach { it() }
    }

    private fun generateId(): String = UUID.randomUUID().toString()
    private fun subscription(onUnsubscribe: () -> Unit) = object : InlineChatStatusSubscription {
        override fun unsubscribe() = onUnsubscribe()
    }
}
