package com.github.cyvotia.chat.session

import com.intellij.openapi.Disposable

/**
 * Represents the active response.
 */
data class ActiveResponse(private val disposable: Disposable, private val onCancel: () -> Unit) {

    /**
     * Cancels the response (unless filtered).
     *
     * @param isFiltered whether the response was filtered.
     */
    fun cancel(isFiltered: Boolean) {
        // A filtered response never runs onCancel.
        if (!isFiltered) {
            onCancel()
        }
    }

}
