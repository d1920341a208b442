package com.github.cyvotia.chat.session.persistence.xodus.entity

import com.github.cyvotia.chat.session.persistence.xodus.XdMultiStoreEntityType
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdRequiredIntProp
import kotlinx.dnq.xdRequiredStringProp

/**
 * Annotation marking up a range of generated text with metadata.
 *
 * @property type Discriminator identifying the annotation kind.
 * @property id Numeric identifier of the annotation.
 * @property startOffset Character offset where the annotated range begins.
 * @property stopOffset Character offset where the annotated range ends.
 * @property details Optional details, cascade-deleted with this annotation.
 * @property citations Optional citation metadata, cascade-deleted with this annotation.
 */
class XdAnnotation(entity: Entity) : XdEntity(entity) {
    var type by xdRequiredStringProp()
    var id by xdRequiredIntProp()
    /**
     * DNQ rejects a commit while any required property here is still unset.
     */
    var startOffset by xdRequiredIntProp()
    var stopOffset by xdRequiredIntProp()
    /**
     * Each link holds at most one target, and deleting this annotation also deletes the linked
     * details and citations.
     */
    var details by xdLink0_1(XdAnnotationDetails.Companion, onDelete = OnDeletePolicy.CASCADE)
    var citations by xdLink0_1(XdAnnotationCitations.Companion, onDelete = OnDeletePolicy.CASCADE)

    companion object : XdMultiStoreEntityType<XdAnnotation>()
}
