/*
 * Models the outcome of one history cycle: a chosen input and index, end of history, or unknown
 * input.
 */
package com.github.cyvotia.chat.session

sealed class InputHistoryResult {
    data class Success(
        val input: String,
        val index: Int = -1
    ) : InputHistoryResult()

    object EndOfHistory : InputHistoryResult()
    object NotAPreviousInput : InputHistoryResult()
}
