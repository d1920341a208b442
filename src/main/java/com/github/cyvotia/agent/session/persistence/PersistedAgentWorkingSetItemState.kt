/*
 * Marks a persisted working-set item as either unchanged or carrying pending replacement content.
 */
package com.github.cyvotia.agent.session.persistence

sealed interface PersistedAgentWorkingSetItemState {
    data object NoChange: PersistedAgentWorkingSetItemState

    data class PendingChanges(val content: String): PersistedAgentWorkingSetItemState
}
