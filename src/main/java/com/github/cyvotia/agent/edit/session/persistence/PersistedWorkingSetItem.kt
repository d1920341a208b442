/*
 * Pairs a file URL string with its persisted working-set state.
 */
package com.github.cyvotia.agent.edit.session.persistence

data class PersistedWorkingSetItem(val file: String, val state: PersistedWorkingSetItemState)
