/*
 * Keeps separate listener lists for a query's completion, error and cancellation events and passes
 * each event to every listener registered for it. Registering only appends to a list. The internal
 * on* methods hand each listener to invokeAsync, which runs it as its own pooled task, so
 * listeners run off the caller's thread and their order is not guaranteed.
 */
package com.github.cyvotia.api

import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.application

/**
 * Handles callbacks for query completion, error, and cancellation events.
 */
class QueryCallback {
    private val onCompleteListeners = mutableListOf<() -> Unit>()
    /**
     * Error listeners receive, in order, the message, code, reason, model name and model provider
     * name that onError is given.
     */
    private val onErrorListeners = mutableListOf<(String, Int?, String?, String?, String?) -> Unit>()
    private val onCancelListeners = mutableListOf<() -> Unit>()

    fun registerOnComplete(listener: () -> Unit) {
        onCompleteListeners.add(listener)
    }

    fun registerOnError(listener: (String, Int?, String?, String?, String?) -> Unit) {
        onErrorListeners.add(listener)
    }

    fun registerOnCancel(listener: () -> Unit) {
        onCancelListeners.add(listener)
    }

    internal fun onComplete() {
        onCompleteListeners.forEach { listener ->
            invokeAsync { listener() }
        }
    }

    internal fun onError(message: String, code: Int?, reason: String?, modelName: String?, modelProviderName: String?) {
        onErrorListeners.forEach { listener ->
            invokeAsync { listener(message, code, reason, modelName, modelProviderName) }
        }
    }

    internal fun onCancel() {
        onCancelListeners.forEach { listener ->
            invokeAsync { listener() }
        }
    }

    private fun invokeAsync(block: () -> Unit) {
        application.executeOnPooledThread {
            try {
                block()
            } catch (e: Exception) {
                // Only Exception is caught and logged here, so a failing listener doesn't affect
                // the other listeners, which run as separate tasks.
                Logger.getInstance(QueryCallback::class.java).warn("Exception in QueryCallback: ${e.message}", e)
            }
        }
    }
}
