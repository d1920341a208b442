/*
 * Maps working set items between the persistence model and XdAgentWorkingSetItem entities. The
 * state is serialized to the string stored in the entity and deserialized again on the way back.
 */
package com.github.cyvotia.agent.session.persistence.xodus.entity

import com.github.cyvotia.agent.session.persistence.PersistedAgentWorkingSetItem
import com.github.cyvotia.agent.session.persistence.PersistedAgentWorkingSetItemState
import com.github.cyvotia.agent.session.persistence.deserializeAgentWorkingSetItemState
import com.github.cyvotia.agent.session.persistence.serializeAgentWorkingSetItemState
import kotlinx.datetime.Clock

/**
 * Returns null, dropping the item, when the stored state string cannot be deserialized; a null
 * originalContent becomes an empty string.
 */
internal fun XdAgentWorkingSetItem.toPersistedAgentWorkingSetItem(): PersistedAgentWorkingSetItem? =
    deserializeAgentWorkingSetItemState(
        state,
    )?.let { PersistedAgentWorkingSetItem(fileUrl, originalContent.orEmpty(), it) }

internal fun PersistedAgentWorkingSetItem.toXdAgentWorkingSetItem() = serializeAgentWorkingSetItemState(state).let {
    XdAgentWorkingSetItem.new {
        fileUrl = this@toXdAgentWorkingSetItem.fileUrl
        originalContent = this@toXdAgentWorkingSetItem.originalContent
        state = it
        // The creation time is the clock time at conversion, not a value carried by the item.
        createdAt = Clock.System.now().toEpochMilliseconds()
    }
}

internal fun PersistedAgentWorkingSetItemState.serialize() = serializeAgentWorkingSetItemState(this)
