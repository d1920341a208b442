// Replacement for Xodus-DNQ: the base class of persistent entities, written from the plug-in's call sites; it wraps a real Xodus Entity.
package kotlinx.dnq

import jetbrains.exodus.entitystore.Entity

/**
 * A typed view of a Xodus [entity]. Properties declared with the `xd…Prop` delegates are entity
 * properties and those declared with `xdLink…` are entity links, both named after the Kotlin
 * property. Two views are equal when they show the same entity.
 */
abstract class XdEntity(val entity: Entity) {

    /**
     * Deletes the entity: entities linked with [kotlinx.dnq.link.OnDeletePolicy.CASCADE] are
     * deleted first, and links of other entities that point here are removed.
     */
    open fun delete() {
        XdRuntime.delete(this)
    }

    override fun equals(other: Any?): Boolean =
        this === other || (other is XdEntity && other.entity == entity)

    override fun hashCode(): Int = entity.hashCode()

    override fun toString(): String = "${javaClass.simpleName}[${entity.type}:${entity.id}]"
}
