// Replacement for Xodus-DNQ: typed queries over entities, written from the plug-in's call sites; they hand on to Xodus EntityIterable.
package kotlinx.dnq.query

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType

/**
 * Entities of [entityType], evaluated lazily in the transaction open when the query is read.
 */
open class XdQuery<T : XdEntity> internal constructor(
    internal val entityType: XdNaturalEntityType<T>,
    private val source: () -> Iterable<Entity>,
) {
    internal val entities: Iterable<Entity>
        get() = source()
}

/** The targets of a to-many link of [owner]; adding and removing changes the link. */
class XdMutableQuery<T : XdEntity> internal constructor(
    entityType: XdNaturalEntityType<T>,
    private val owner: Entity,
    private val linkName: String,
) : XdQuery<T>(entityType, { owner.getLinks(linkName) }) {

    /** Links [entity] to the owner. */
    fun add(entity: T) {
        owner.addLink(linkName, entity.entity)
    }

    /** Unlinks [entity] from the owner; the entity itself stays. */
    fun remove(entity: T) {
        owner.deleteLink(linkName, entity.entity)
    }
}
