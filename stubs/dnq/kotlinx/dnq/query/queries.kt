// Replacement for Xodus-DNQ: query operations, written from the plug-in's call sites; they hand on to Xodus StoreTransaction and jetbrains.exodus.query nodes.
package kotlinx.dnq.query

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityIterable
import jetbrains.exodus.query.And
import jetbrains.exodus.query.NodeBase
import jetbrains.exodus.query.PropertyEqual
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.XdRuntime
import kotlin.reflect.KProperty1

/** The entities of this type (and its subtypes) that [node] selects. */
fun <T : XdEntity> XdNaturalEntityType<T>.query(node: NodeBase): XdQuery<T> =
    XdQuery(this) { XdRuntime.evaluate(currentTransaction(), this, node) }

/** The entities of this query that [node] selects, in the query's order. */
fun <T : XdEntity> XdQuery<T>.query(node: NodeBase): XdQuery<T> =
    XdQuery(entityType) { XdRuntime.intersect(entities, XdRuntime.evaluate(entityType.currentTransaction(), entityType, node)) }

/**
 * The entities of this query that [clause] selects. The clause is run once on a sample entity:
 * comparing a property of it with `eq` gives the condition.
 */
fun <T : XdEntity> XdQuery<T>.filter(clause: (T) -> NodeBase): XdQuery<T> =
    query(XdRuntime.recordOn(entityType, clause))

/** This query sorted by [property] (ascending unless [asc] is false); unset values come first. */
fun <T : XdEntity> XdQuery<T>.sortedBy(property: KProperty1<T, *>, asc: Boolean = true): XdQuery<T> =
    XdQuery(entityType) {
        val name = property.name
        val byValue = Comparator<Entity> { a, b -> compareProperty(a.getProperty(name), b.getProperty(name)) }
        entities.sortedWith(if (asc) byValue else byValue.reversed())
    }

@Suppress("UNCHECKED_CAST")
private fun compareProperty(a: Comparable<*>?, b: Comparable<*>?): Int = when {
    a == null && b == null -> 0
    a == null -> -1
    b == null -> 1
    else -> (a as Comparable<Any>).compareTo(b)
}

/** At most the first [n] entities of this query. */
fun <T : XdEntity> XdQuery<T>.take(n: Int): XdQuery<T> =
    XdQuery(entityType) {
        val all = entities
        if (all is EntityIterable) all.take(n) else all.take(n)
    }

fun <T : XdEntity> XdQuery<T>.toList(): List<T> = entities.map { entityType.wrap(it) }

fun <T : XdEntity> XdQuery<T>.toSet(): Set<T> = entities.mapTo(LinkedHashSet()) { entityType.wrap(it) }

fun <T : XdEntity> XdQuery<T>.firstOrNull(): T? = entities.firstOrNull()?.let { entityType.wrap(it) }

/** Links every one of [elements] to the owner of this link. */
fun <T : XdEntity> XdMutableQuery<T>.addAll(elements: Iterable<T>) {
    elements.forEach { add(it) }
}

/** The condition "this property equals [value]" (null: the property is unset). */
infix fun <R : XdEntity, V : Comparable<*>> KProperty1<R, V?>.eq(value: V?): NodeBase =
    PropertyEqual(name, value)

/**
 * The condition "property equals [value]". Inside a `filter` lambda the property is the one just
 * read from the sample entity; otherwise this receiver is the stored name of the property.
 */
infix fun <V : Comparable<*>> V?.eq(value: V?): NodeBase {
    val name = XdRuntime.takeRecordedProperty()
        ?: this as? String
        ?: throw IllegalArgumentException("eq needs a property read inside filter or a property name, got $this")
    return PropertyEqual(name, value)
}

/** Both conditions. */
infix fun NodeBase.and(other: NodeBase): NodeBase = And(this, other)
