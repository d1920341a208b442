package com.github.cyvotia.agent.edit.session.persistence.xodus.entity

import com.github.cyvotia.chat.session.persistence.xodus.XdMultiStoreEntityType

import jetbrains.exodus.entitystore.Entity

import kotlinx.dnq.XdEntity
import kotlinx.dnq.xdRequiredLongProp
import kotlinx.dnq.xdRequiredStringProp

/**
 * Working set item: stores serialized raw state string and file path.
 */
class XdWorkingSetItem(entity: Entity) : XdEntity(entity) {
    /**
     * Companion entity type; creation and queries go through it, as XdWorkingSetItem.new does in
     * the conversion below.
     */
    companion object : XdMultiStoreEntityType<XdWorkingSetItem>()

    /** File path */
    var file by xdRequiredStringProp()

    /** Serialized PersistedWorkingSetItemState */
    var state by xdRequiredStringProp()

    /** Creation time (epoch milliseconds) */
    var createdAt by xdRequiredLongProp()
}
