package com.github.cyvotia.chat.session.persistence.xodus.migration

/**
 * This is required because if we access the property on an entity [XdMessage.references],
 * it needs the entity to have been migrated first. If we access the references property through the entity object directly,
 * we can retrieve the old references without needing to have run the migration yet.
 */
internal object PropertyName {
    /**
     * Must match the stored name exactly. Raw access by this string bypasses the migrated
     * references delegate.
     */
    const val REFERENCES = "references" // name of the property on XdMessage before the migration
}
