/*
 * Maps working-set items between the persisted DTO and the Xodus entity, turning the state into a
 * string on write and parsing it back on read.
 */
package com.github.cyvotia.agent.edit.session.persistence.xodus.entity

import com.github.cyvotia.agent.edit.session.persistence.PersistedWorkingSetItem
import com.github.cyvotia.agent.edit.session.persistence.deserializeWorkingSetItemState
import com.github.cyvotia.agent.edit.session.persistence.serializeWorkingSetItemState

import kotlinx.datetime.Clock

/**
 * Conversion between DTO and XdEntity.
 */
fun XdWorkingSetItem.toPersistedWorkingSetItem(): PersistedWorkingSetItem? {
    // If the stored string cannot be deserialized, the whole item converts to null rather than to
    // a partial DTO.
    val state = deserializeWorkingSetItemState(this.state) ?: return null
    return PersistedWorkingSetItem(
        file = file,
        state = state,
    )
}

fun PersistedWorkingSetItem.toXdWorkingSetItem(): XdWorkingSetItem {
    val rawState = serializeWorkingSetItemState(state)
    return XdWorkingSetItem.new {
        this.file = this@toXdWorkingSetItem.file
        this.state = rawState
        // The DTO carries no timestamp, so each conversion records the current time.
        this.createdAt = Clock.System.now().toEpochMilliseconds()
    }
}
