package com.github.cyvotia.agent.session.persistence

/**
 * Migration status of persisted agent sessions.
 */
internal enum class MigrationStatus {
    /** Migration has not started yet. */
    NOT_STARTED,
    
    /** Migration is currently running. */
    IN_PROGRESS,
    
    /** Migration has completed. */
    COMPLETED,
}
