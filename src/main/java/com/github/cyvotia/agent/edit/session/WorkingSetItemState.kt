package com.github.cyvotia.agent.edit.session

/**
 * Represents the state of a source code file recorded in edit session.
 */
sealed interface WorkingSetItemState {

    /**
     * Represents that the file has no pending changes.
     */
    data object NoChange : WorkingSetItemState

    /**
     * Represents that the file has pending changes with the given content.
     */
    data class PendingChanges(val content: String) : WorkingSetItemState
}
