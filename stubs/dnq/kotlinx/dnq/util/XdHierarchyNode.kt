// Replacement for Xodus-DNQ: a node of the entity type hierarchy, written from the plug-in's call sites.
package kotlinx.dnq.util

import kotlinx.dnq.XdModel
import kotlinx.dnq.XdNaturalEntityType

/** A registered entity type; its parent is the registered type of its class's superclass. */
class XdHierarchyNode internal constructor(val entityType: XdNaturalEntityType<*>) {
    val parentNode: XdHierarchyNode?
        get() = XdModel[entityType.entityClass.superclass.simpleName]
            ?.takeIf { it.entityType.entityClass == entityType.entityClass.superclass }

    override fun toString(): String = "XdHierarchyNode(${entityType.entityType})"
}
