/*
 * Records one file in an agent's working set by URL, with its original content and change state.
 */
package com.github.cyvotia.agent.session.persistence

data class PersistedAgentWorkingSetItem(
    val fileUrl: String,
    val originalContent: String = "",
    val state: PersistedAgentWorkingSetItemState
)
