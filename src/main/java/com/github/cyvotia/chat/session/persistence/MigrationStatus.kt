/*
 * Tracks the progress of a data migration, from NOT_STARTED to COMPLETED.
 */
package com.github.cyvotia.chat.session.persistence

enum class MigrationStatus {
    NOT_STARTED,
    IN_PROGRESS,
    COMPLETED
}
