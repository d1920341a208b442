package com.github.cyvotia.chat.session.persistence.xodus.entity

import com.github.cyvotia.chat.session.persistence.xodus.XdMultiStoreEntityType
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

/**
 * Represents a single step within a multi-step agent turn.
 *
 * @property id             Step identifier.
 * @property title          Step label.
 * @property description    Optional step description.
 * @property status         Step status as a string.
 * @property error          Optional error details; deleted together with the step.
 */
class XdStep(entity: Entity) : XdEntity(entity) {
    /**
     * Required, but nothing here makes the id unique among steps.
     */
    var id          by xdRequiredStringProp()
    var title       by xdRequiredStringProp()
    var description by xdStringProp()
    /**
     * Free-form string; no fixed set of statuses is enforced.
     */
    var status      by xdRequiredStringProp()
    /**
     * Zero or one error; CASCADE deletes the linked XdStepError whenever this step is deleted.
     */
    var error       by xdLink0_1(XdStepError, onDelete = OnDeletePolicy.CASCADE)

    companion object : XdMultiStoreEntityType<XdStep>()
}
