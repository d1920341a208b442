/*
 * Builds an XdStoreMigrationService whose existence, directory, emptiness, copy and delete
 * operations are injectable functions, defaulting to java.nio and Kotlin file helpers.
 * migrateStore copies only when the source is an existing non-empty directory and the target is
 * absent or an empty directory; any exception is logged and reported as false.
 */
@file:JvmName("XdStoreMigrationServiceKt")

package com.github.cyvotia.chat.session.persistence.xodus.migration

import com.github.cyvotia.platform.utils.observability.GitHubLogger

import java.nio.file.Files
import java.nio.file.Path

fun XdStoreMigrationService(
    doesExist: (Path) -> Boolean = Files::exists,
    isDirectory: (Path) -> Boolean = Files::isDirectory,
    isDirectoryEmpty: (Path) -> Boolean = { path -> Files.list(path).use { it.findAny().isEmpty } },
    copy: (Path, Path) -> Unit = { source, target ->
        source.toFile().copyRecursively(target.toFile())
    },
    delete: (Path) -> Unit = { it.toFile().deleteRecursively() },
): XdStoreMigrationService = object : XdStoreMigrationService {

    private val log = GitHubLogger(XdStoreMigrationService::class.java)

    override fun migrateStore(oldLocation: Path, newLocation: Path, deleteOldStore: Boolean): Boolean {
        try {
            return if (isMigratable(oldLocation) && isValidMigrationTarget(newLocation)) {
                copy(oldLocation, newLocation)
                if (deleteOldStore) {
                    // Deletes the parent of oldLocation rather than oldLocation itself, so
                    // anything else in that directory is removed too.
                    delete(oldLocation.parent)
                }
                true
            } else {
                false
            }
        } catch (ex: Exception) {
            log.warn("error attempting to migrate store", ex)
        }

        // Reached only after an exception, since both branches above return.
        return false
    }

    private fun isMigratable(path: Path): Boolean {
        return doesExist(path) && isDirectory(path) && !isDirectoryEmpty(path)
    }

    private fun isValidMigrationTarget(path: Path): Boolean {
        return if (!doesExist(path)) {
            true
        } else {
            isDirectory(path) && isDirectoryEmpty(path)
        }
    }
}
