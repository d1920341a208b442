package com.github.cyvotia.agent.edit.session.persistence

/**
 * Status of the edit session data migration.
 */
internal enum class MigrationStatus {
    /** Migration has not started yet. */
    NOT_STARTED,

    /** Migration is currently running. */
    IN_PROGRESS,

    /** Migration completed successfully. */
    COMPLETED;
}
