/*
 * A file's state is either NoChange or PendingChanges holding a content string, so when needs no
 * else.
 */
package com.github.cyvotia.agent.session

sealed interface WorkingSetItemState {
    data object NoChange : WorkingSetItemState

    data class PendingChanges(val content: String) : WorkingSetItemState
}
