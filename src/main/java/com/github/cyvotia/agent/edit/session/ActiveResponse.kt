package com.github.cyvotia.agent.edit.session

import com.intellij.openapi.Disposable

/**
 * Represents an active response that can be cancelled
 */
data class ActiveResponse(
    private val disposable: Disposable,
    private val onCancel: () -> Unit,
) {
    /**
     * A filtered response is left as is; only unfiltered ones run onCancel.
     */
    fun cancel(isFiltered: Boolean) {
        if (!isFiltered) {
            // only cancel if the response is not filtered
            onCancel()
        }
    }
}
