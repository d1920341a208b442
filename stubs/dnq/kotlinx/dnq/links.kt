// Replacement for Xodus-DNQ: link delegates, written from the plug-in's call sites; each is a Xodus entity link named after the Kotlin property.
package kotlinx.dnq

import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery
import kotlin.properties.ReadOnlyProperty
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** A to-many link to entities of [entityType]; it reads as a query that can be added to. */
fun <T : XdEntity> xdLink0_N(entityType: XdNaturalEntityType<T>, onDelete: OnDeletePolicy): XdManyLink<T> =
    XdManyLink(entityType, onDelete)

/** A required to-one link to an entity of [entityType]. */
fun <T : XdEntity> xdLink1(entityType: XdNaturalEntityType<T>, onDelete: OnDeletePolicy): XdRequiredLink<T> =
    XdRequiredLink(entityType, onDelete)

/** An optional to-one link to an entity of [entityType]; null removes it. */
fun <T : XdEntity> xdLink0_1(entityType: XdNaturalEntityType<T>, onDelete: OnDeletePolicy): XdOptionalLink<T> =
    XdOptionalLink(entityType, onDelete)

class XdManyLink<T : XdEntity> internal constructor(
    private val entityType: XdNaturalEntityType<T>,
    private val onDelete: OnDeletePolicy,
) : ReadOnlyProperty<XdEntity, XdMutableQuery<T>> {
    operator fun provideDelegate(thisRef: XdEntity, property: KProperty<*>): XdManyLink<T> {
        XdRuntime.registerLink(thisRef, XdLinkMeta(property.name, entityType, onDelete))
        return this
    }

    override fun getValue(thisRef: XdEntity, property: KProperty<*>): XdMutableQuery<T> =
        XdMutableQuery(entityType, thisRef.entity, property.name)
}

class XdRequiredLink<T : XdEntity> internal constructor(
    private val entityType: XdNaturalEntityType<T>,
    private val onDelete: OnDeletePolicy,
) : ReadWriteProperty<XdEntity, T> {
    operator fun provideDelegate(thisRef: XdEntity, property: KProperty<*>): XdRequiredLink<T> {
        XdRuntime.registerLink(thisRef, XdLinkMeta(property.name, entityType, onDelete))
        return this
    }

    override fun getValue(thisRef: XdEntity, property: KProperty<*>): T {
        val target = thisRef.entity.getLink(property.name)
            ?: throw IllegalStateException("required link ${property.name} of ${thisRef.entity.type} is not set")
        return entityType.wrap(target)
    }

    override fun setValue(thisRef: XdEntity, property: KProperty<*>, value: T) {
        thisRef.entity.setLink(property.name, value.entity)
    }
}

class XdOptionalLink<T : XdEntity> internal constructor(
    private val entityType: XdNaturalEntityType<T>,
    private val onDelete: OnDeletePolicy,
) : ReadWriteProperty<XdEntity, T?> {
    operator fun provideDelegate(thisRef: XdEntity, property: KProperty<*>): XdOptionalLink<T> {
        XdRuntime.registerLink(thisRef, XdLinkMeta(property.name, entityType, onDelete))
        return this
    }

    override fun getValue(thisRef: XdEntity, property: KProperty<*>): T? =
        thisRef.entity.getLink(property.name)?.let { entityType.wrap(it) }

    override fun setValue(thisRef: XdEntity, property: KProperty<*>, value: T?) {
        if (value == null) thisRef.entity.deleteLinks(property.name)
        else thisRef.entity.setLink(property.name, value.entity)
    }
}
