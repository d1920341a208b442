package com.github.cyvotia.chat.session.persistence.xodus.migration

internal object MigrationManager {

    @Suppress("KDocUnresolvedReference")
    /**
     * Asserts that the migration name is unique.
     * This helps clearly identify migrations within the Xodus store.
     * This way we can ensure the system runs only the migrations that have not been applied to the store previously.
     */
    fun assertMigrationNameIsUnique(name: String) {
        // Runs when a migration is defined, so a reused name fails at initialization instead of
        // two migrations sharing one executed marker.
        require(!migrationNames.contains(name)) { "migration $name already exists, migration names must be unique" }
        migrationNames.add(name)
    }

    private val migrationNames = mutableSetOf<String>()
}
