package com.github.cyvotia.chat.session.persistence.xodus.migration

import java.nio.file.Path

/**
 * The factory implementation returns true only after copying, and returns false for invalid paths
 * or any exception.
 */
interface XdStoreMigrationService {
    /**
     * Migrate store between paths.
     *
     * @param oldLocation Old location.
     * @param newLocation New location.
     * @param deleteOldStore Flag to indicate if old store should be deleted or not
     */
    fun migrateStore(oldLocation: Path, newLocation: Path, deleteOldStore: Boolean = false): Boolean
}
