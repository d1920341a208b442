package com.github.cyvotia.chat.session.persistence.xodus.entity

import com.github.cyvotia.chat.session.persistence.xodus.XdMultiStoreEntityType
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.xdRequiredIntProp

/**
 * Range embedded in a persisted file reference.
 *
 * Positions are line/character coordinates of the start and end of the range.
 */
class XdFileReferenceRange(entity: Entity) : XdEntity(entity) {
    companion object : XdMultiStoreEntityType<XdFileReferenceRange>()

    /**
     * A one-line range from character 4 to 10 of line 3 is stored as 3, 4, 3, 10. All four are
     * required.
     */
    var startLine by xdRequiredIntProp()
    var startCharacter by xdRequiredIntProp()
    var endLine by xdRequiredIntProp()
    var endCharacter by xdRequiredIntProp()
}
