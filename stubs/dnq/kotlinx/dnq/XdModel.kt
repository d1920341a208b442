// Replacement for Xodus-DNQ: the registry of entity types, written from the plug-in's call sites.
package kotlinx.dnq

import kotlinx.dnq.util.XdHierarchyNode

/**
 * The entity types known to the program, by Xodus entity type name. A type must be registered
 * before its entities are read through a link or a query of a supertype.
 */
object XdModel {
    private val nodes = LinkedHashMap<String, XdHierarchyNode>()

    /** A snapshot of the registered types, by entity type name. */
    val hierarchy: Map<String, XdHierarchyNode>
        get() = synchronized(nodes) { LinkedHashMap(nodes) }

    /** Registers [entityTypes] (again registering a type is harmless) and returns their nodes. */
    fun registerNodes(vararg entityTypes: XdNaturalEntityType<*>): List<XdHierarchyNode> {
        val registered = synchronized(nodes) {
            entityTypes.map { type -> nodes.getOrPut(type.entityType) { XdHierarchyNode(type) } }
        }
        // Learn the links of each class now, so deletes can find links that point at an entity.
        registered.forEach { XdRuntime.learnLinks(it.entityType.entityClass) }
        return registered
    }

    internal operator fun get(entityType: String): XdHierarchyNode? = synchronized(nodes) { nodes[entityType] }

    /** The names of [type] and of every registered type whose class extends its class. */
    internal fun thisAndSubtypes(type: XdNaturalEntityType<*>): List<String> {
        val base = type.entityClass
        val subtypes = synchronized(nodes) {
            nodes.values.filter { it.entityType.entityClass != base && base.isAssignableFrom(it.entityType.entityClass) }
                .map { it.entityType.entityType }
        }
        return listOf(type.entityType) + subtypes
    }
}
