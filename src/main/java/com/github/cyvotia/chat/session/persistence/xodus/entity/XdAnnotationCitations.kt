/*
 * Stores a snippet's provenance as a DNQ entity, typed through the thread-local store container.
 */
package com.github.cyvotia.chat.session.persistence.xodus.entity

import com.github.cyvotia.chat.session.persistence.xodus.XdMultiStoreEntityType
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.xdRequiredStringProp

/**
 * Annotation citation metadata.
 *
 * Holds the provenance of an annotated snippet.
 */
class XdAnnotationCitations(entity: Entity) : XdEntity(entity) {
    /**
     * All four strings are required, so each must be set before the transaction commits.
     */
    var ip_type by xdRequiredStringProp()
    var url by xdRequiredStringProp()
    var license by xdRequiredStringProp()
    var snippet by xdRequiredStringProp()

    companion object : XdMultiStoreEntityType<XdAnnotationCitations>()
}
