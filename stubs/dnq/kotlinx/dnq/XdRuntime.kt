// Replacement for Xodus-DNQ: internal machinery (link meta data, cascading delete, query evaluation), written for the plug-in's call sites; it hands on to Xodus StoreTransaction.
package kotlinx.dnq

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.entitystore.EntityIterable
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl
import jetbrains.exodus.entitystore.StoreTransaction
import jetbrains.exodus.query.And
import jetbrains.exodus.query.NodeBase
import jetbrains.exodus.query.PropertyEqual
import jetbrains.exodus.query.QueryEngine
import kotlinx.dnq.link.OnDeletePolicy
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Modifier
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap

internal class XdLinkMeta(
    val name: String,
    val target: XdNaturalEntityType<*>,
    val onDelete: OnDeletePolicy,
)

internal object XdRuntime {
    private val constructors = ConcurrentHashMap<Class<*>, Constructor<*>>()
    private val links = ConcurrentHashMap<Class<*>, ConcurrentHashMap<String, XdLinkMeta>>()
    private val learned = ConcurrentHashMap.newKeySet<Class<*>>()
    private val recording = ThreadLocal<MutableList<String>?>()

    // ---- construction and link meta data ----

    fun construct(cls: Class<out XdEntity>, entity: Entity): XdEntity {
        val ctor = constructors.getOrPut(cls) {
            cls.getDeclaredConstructor(Entity::class.java).also { it.isAccessible = true }
        }
        val instance = ctor.newInstance(entity) as XdEntity
        learned.add(cls)
        return instance
    }

    /** Called by link delegates as each entity is built, so the links of its class are known. */
    fun registerLink(owner: XdEntity, meta: XdLinkMeta) {
        links.getOrPut(owner.javaClass) { ConcurrentHashMap() }.putIfAbsent(meta.name, meta)
    }

    /** Builds a throw-away instance of [cls] so its link delegates register themselves. */
    fun learnLinks(cls: Class<out XdEntity>) {
        if (cls in learned || Modifier.isAbstract(cls.modifiers)) return
        construct(cls, sampleEntity(cls.simpleName))
    }

    // ---- filter lambdas: property reads on a sample entity are recorded ----

    /** A stand-in entity whose property reads record the property name and give null. */
    private fun sampleEntity(type: String): Entity {
        val handler = InvocationHandler { proxy, method, args ->
            when (method.name) {
                "getProperty" -> {
                    recording.get()?.add(args!![0] as String)
                    null
                }
                "getType" -> type
                "equals" -> proxy === args!![0]
                "hashCode" -> System.identityHashCode(proxy)
                "toString" -> "SampleEntity($type)"
                else -> when (method.returnType) {
                    java.lang.Boolean.TYPE -> false
                    Integer.TYPE -> 0
                    java.lang.Long.TYPE -> 0L
                    else -> null
                }
            }
        }
        return Proxy.newProxyInstance(Entity::class.java.classLoader, arrayOf(Entity::class.java), handler) as Entity
    }

    /** Runs [clause] on a sample of [type]'s class; property reads inside it are recorded. */
    fun <T : XdEntity, R> recordOn(type: XdNaturalEntityType<T>, clause: (T) -> R): R {
        val cls = type.entityClass.takeUnless { Modifier.isAbstract(it.modifiers) }
            ?: XdModel.thisAndSubtypes(type).mapNotNull { XdModel[it]?.entityType?.entityClass }
                .firstOrNull { !Modifier.isAbstract(it.modifiers) }
            ?: throw IllegalStateException("no concrete class for ${type.entityType}")
        @Suppress("UNCHECKED_CAST")
        val sample = construct(cls, sampleEntity(cls.simpleName)) as T
        val previous = recording.get()
        recording.set(ArrayList())
        try {
            return clause(sample)
        } finally {
            recording.set(previous)
        }
    }

    /** Takes the name of the last property read in a filter lambda, if one is being recorded. */
    fun takeRecordedProperty(): String? = recording.get()?.let { if (it.isEmpty()) null else it.removeAt(it.size - 1) }

    // ---- delete ----

    fun delete(xd: XdEntity) = delete(xd, HashSet())

    private fun delete(xd: XdEntity, visited: MutableSet<EntityId>) {
        val entity = xd.entity
        if (!visited.add(entity.id)) return
        links[xd.javaClass]?.values?.filter { it.onDelete == OnDeletePolicy.CASCADE }?.forEach { meta ->
            entity.getLinks(meta.name).toList().forEach { target -> delete(meta.target.wrap(target), visited) }
        }
        val txn = entity.store.currentTransaction
            ?: throw IllegalStateException("no transaction is open on this thread")
        for ((cls, metas) in links) {
            for (meta in metas.values) {
                txn.findLinks(cls.simpleName, entity, meta.name).toList().forEach { it.deleteLink(meta.name, entity) }
            }
        }
        entity.delete()
    }

    // ---- queries ----

    fun getAll(txn: StoreTransaction, type: XdNaturalEntityType<*>): Iterable<Entity> =
        XdModel.thisAndSubtypes(type).map { txn.getAll(it) }.reduce { a, b -> a.union(b) }

    /** The entities of [type] (and its subtypes) that [node] selects. */
    fun evaluate(txn: StoreTransaction, type: XdNaturalEntityType<*>, node: NodeBase): Iterable<Entity> = when (node) {
        is PropertyEqual -> XdModel.thisAndSubtypes(type).map { t ->
            val value = node.value
            if (value == null) txn.getAll(t).minus(txn.findWithProp(t, node.name)) else txn.find(t, node.name, value)
        }.reduce { a, b -> a.union(b) }
        is And -> intersect(evaluate(txn, type, node.getLeft()), evaluate(txn, type, node.getRight()))
        else -> {
            val engine = QueryEngine(null, txn.store as PersistentEntityStoreImpl)
            XdModel.thisAndSubtypes(type).flatMap { engine.query(it, node).toList() }
        }
    }

    /** The entities of [a] that are also in [b], in the order of [a]. */
    fun intersect(a: Iterable<Entity>, b: Iterable<Entity>): Iterable<Entity> =
        if (a is EntityIterable && b is EntityIterable) a.intersectSavingOrder(b)
        else {
            val ids = b.mapTo(HashSet()) { it.id }
            a.filter { it.id in ids }
        }
}
