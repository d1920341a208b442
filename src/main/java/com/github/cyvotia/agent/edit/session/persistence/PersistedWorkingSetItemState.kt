/*
 * Persisted state of a working-set file: either unchanged, or pending changes carrying content.
 */
package com.github.cyvotia.agent.edit.session.persistence

sealed interface PersistedWorkingSetItemState {
    data object NoChange : PersistedWorkingSetItemState
    data class PendingChanges(val content: String) : PersistedWorkingSetItemState
}
