/*
 * Defines store migrations as extension lambdas on TransientEntityStore, each built by
 * migration(), which registers its name when the value is created and, on each call, runs the body
 * in tx only if XdMigration has not recorded that name, then records it.
 */
package com.github.cyvotia.chat.session.persistence.xodus.migration

import com.github.cyvotia.chat.session.persistence.xodus.tx
import com.github.cyvotia.chat.session.persistence.xodus.entity.XdFileReference
import com.github.cyvotia.chat.session.persistence.xodus.entity.XdMessage
import com.github.cyvotia.chat.session.persistence.xodus.entity.XdMigration

import jetbrains.exodus.bindings.ComparableSet
import jetbrains.exodus.database.TransientEntityStore

import kotlinx.dnq.query.toList

/**
 * Changes "references" property on [XdMessage] to a reference-to-many instead of a string-set.
 */
val migrateReferences: TransientEntityStore.() -> Unit = migration("migrateReferences") {
    val messages = XdMessage.all().toList()

    for (message in messages) {
        // Reads the raw property by name so pre-migration string sets stay reachable; the safe
        // cast gives null when the property is missing or not a set.
        val oldReferences = message.entity.getProperty(PropertyName.REFERENCES) as? ComparableSet<*>
        if (oldReferences != null) {
            for (oldReference in oldReferences) {
                message.references.add(XdFileReference.new {
                    uri = oldReference as String
                })
            }
        }
        if (oldReferences != null) {
            message.entity.deleteProperty(PropertyName.REFERENCES)
        }
    }
}

private fun migration(name: String, block: TransientEntityStore.() -> Unit): TransientEntityStore.() -> Unit {
    // Runs when the migration value is initialized, so a duplicate name throws
    // IllegalArgumentException before any store work.
    MigrationManager.assertMigrationNameIsUnique(name)
    return {
        tx {
            if (XdMigration.hasExecuted(name)) {
                return@tx
            }
            block.invoke(this)
            XdMigration.setExecuted(name)
        }
    }
}
