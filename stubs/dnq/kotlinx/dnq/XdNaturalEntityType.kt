// Replacement for Xodus-DNQ: the entity type (the companion of an entity class), written from the plug-in's call sites; it hands on to Xodus StoreTransaction.
package kotlinx.dnq

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.StoreTransaction
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.store.container.StoreContainer
import kotlinx.dnq.store.container.ThreadLocalStoreContainer
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType

/**
 * The type of the entity class [T], used as that class's companion object. Its Xodus entity type
 * is the simple name of [T]; its store comes from [container].
 */
abstract class XdNaturalEntityType<T : XdEntity>(
    val container: StoreContainer = ThreadLocalStoreContainer,
) {
    /** The entity class this object is the type of. */
    internal val entityClass: Class<T> by lazy { resolveEntityClass() }

    /** The Xodus entity type name. */
    val entityType: String
        get() = entityClass.simpleName

    /** All entities of this type and of its registered subtypes. */
    fun all(): XdQuery<T> = XdQuery(this) { XdRuntime.getAll(currentTransaction(), this) }

    /** Creates a new entity of this type in the current transaction and runs [init] on it. */
    fun new(init: T.() -> Unit = {}): T {
        val entity = currentTransaction().newEntity(entityType)
        return wrap(entity).apply(init)
    }

    internal fun currentTransaction(): StoreTransaction =
        container.store.currentSession?.transaction
            ?: throw IllegalStateException("no transaction is open on this thread for entity type $entityType")

    /** A typed view of [entity], of the registered class for the entity's own type. */
    internal fun wrap(entity: Entity): T {
        val node = XdModel[entity.type]
        val cls: Class<out XdEntity> = node?.entityType?.entityClass
            ?.takeIf { entityClass.isAssignableFrom(it) && !Modifier.isAbstract(it.modifiers) }
            ?: entityClass
        @Suppress("UNCHECKED_CAST")
        return XdRuntime.construct(cls, entity) as T
    }

    @Suppress("UNCHECKED_CAST")
    private fun resolveEntityClass(): Class<T> {
        javaClass.enclosingClass?.let { if (XdEntity::class.java.isAssignableFrom(it)) return it as Class<T> }
        var c: Class<*>? = javaClass
        while (c != null && c != Any::class.java) {
            val generic = c.genericSuperclass
            if (generic is ParameterizedType) {
                val arg = generic.actualTypeArguments.firstOrNull()
                if (arg is Class<*> && XdEntity::class.java.isAssignableFrom(arg)) return arg as Class<T>
            }
            c = c.superclass
        }
        throw IllegalStateException("cannot find the entity class of ${javaClass.name}")
    }

    override fun toString(): String = "XdNaturalEntityType($entityType)"
}
