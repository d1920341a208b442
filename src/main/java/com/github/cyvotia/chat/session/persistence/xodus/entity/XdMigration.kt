/*
 * Records which named migrations have run, so that a migration can check its name before it runs
 * and record the name afterwards. Lookups and inserts use the DNQ query API and must happen inside
 * a transaction.
 */
package com.github.cyvotia.chat.session.persistence.xodus.entity

import com.github.cyvotia.chat.session.persistence.xodus.XdMultiStoreEntityType
import com.github.cyvotia.agent.edit.session.persistence.now
import jetbrains.exodus.query.NodeBase
import kotlinx.datetime.Instant
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.xdRequiredLongProp
import kotlinx.dnq.xdRequiredStringProp
import jetbrains.exodus.entitystore.Entity

class XdMigration(entity: Entity) : XdEntity(entity) {
    companion object : XdMultiStoreEntityType<XdMigration>() {
        fun nameIs(name: String): NodeBase = XdMigration::name eq name

        fun getMigration(name: String): XdMigration? = XdMigration.query(nameIs(name)).firstOrNull()

        fun hasExecuted(name: String): Boolean = getMigration(name) != null

        /**
         * Creates a new record without checking hasExecuted first, and because name is unique,
         * recording the same name twice fails when the transaction flushes.
         */
        fun setExecuted(name: String, executedAt: Instant = Instant.now) {
            XdMigration.new {
                this.name = name
                this.executedAt = executedAt.toEpochMilliseconds()
            }
        }
    }

    var name: String by xdRequiredStringProp(unique = true, trimmed = true)
    /**
     * Stored as epoch milliseconds, converted from the Instant passed to setExecuted.
     */
    var executedAt: Long by xdRequiredLongProp()
}
