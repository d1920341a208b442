package com.github.cyvotia.diff

/**
 * Data class to hold the pending diff information for persistence
 */
data class DiffPersistenceState(
    var pendingDiffs: MutableMap<String, PendingDiffInfo> = mutableMapOf()
)
