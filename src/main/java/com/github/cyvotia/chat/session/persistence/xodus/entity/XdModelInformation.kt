/*
 * Stores an optional model name, provider name and billing multiplier as nullable strings. Because
 * trimmed is false, any surrounding whitespace is kept as set, and the multiplier is kept as text,
 * not as a number.
 */
package com.github.cyvotia.chat.session.persistence.xodus.entity

import com.github.cyvotia.chat.session.persistence.xodus.XdMultiStoreEntityType
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.xdStringProp

class XdModelInformation(entity: Entity) : XdEntity(entity) {
    companion object : XdMultiStoreEntityType<XdModelInformation>()

    var modelName: String? by xdStringProp(trimmed = false)
    var modelProviderName: String? by xdStringProp(trimmed = false)
    var modelBillingMultiplier: String? by xdStringProp(trimmed = false)
}
