/*
 * Stores annotation details as a Xodus DNQ entity with a type and description, plus a UI-facing
 * version of each.
 */
package com.github.cyvotia.chat.session.persistence.xodus.entity

import com.github.cyvotia.chat.session.persistence.xodus.XdMultiStoreEntityType
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.xdStringProp

class XdAnnotationDetails(entity: Entity) : XdEntity(entity) {

    companion object : XdMultiStoreEntityType<XdAnnotationDetails>()

    /**
     * xdStringProp properties are nullable, so any of these four may be unset.
     */
    var type by xdStringProp()
    var description by xdStringProp()
    var uiType by xdStringProp()
    var uiDescription by xdStringProp()
}
