/*
 * Defines the Xodus entity for one working set item, with its state kept as a serialized string
 * and its creation time as epoch milliseconds.
 */
package com.github.cyvotia.agent.session.persistence.xodus.entity

import com.github.cyvotia.chat.session.persistence.xodus.XdMultiStoreEntityType
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.xdRequiredLongProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

/**
 * Persisted working set item.
 */
class XdAgentWorkingSetItem(entity: Entity): XdEntity(entity) {
    companion object: XdMultiStoreEntityType<XdAgentWorkingSetItem>()

    var fileUrl by xdRequiredStringProp()
    /**
     * Optional, unlike the other three properties, which are required.
     */
    var originalContent by xdStringProp()
    var state by xdRequiredStringProp()
    var createdAt by xdRequiredLongProp()
}
