/*
 * Holds either finished context items or a channel through which successive lists of context items
 * arrive.
 */
package com.github.cyvotia.completion.context.provider

import kotlinx.coroutines.channels.ReceiveChannel

sealed interface FileContextResult {
    data class Success(val context: List<ContextItem>) : FileContextResult
    data class Updating(val updates: ReceiveChannel<List<ContextItem>>) : FileContextResult
}
