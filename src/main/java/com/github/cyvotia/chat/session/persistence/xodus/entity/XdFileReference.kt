package com.github.cyvotia.chat.session.persistence.xodus.entity

import com.github.cyvotia.chat.session.persistence.xodus.XdMultiStoreEntityType
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.link.OnDeletePolicy

/**
 * Persisted representation of a file reference.
 */
class XdFileReference(entity: Entity) : XdReference(entity) {
    companion object : XdMultiStoreEntityType<XdFileReference>()

    /**
     * The uri is required, but the range link below is optional: a reference may have no range,
     * and reading it then returns null.
     */
    var uri by xdRequiredStringProp()

    /**
     * Relation to [com.github.cyvotia.chat.session.persistence.xodus.entity.XdFileReferenceRange].
     * [OnDeletePolicy.CASCADE] ensures the range stored is removed when the file reference is deleted.
     */
    var range by xdLink0_1(
        XdFileReferenceRange,
        onDelete = OnDeletePolicy.CASCADE
    )
}
