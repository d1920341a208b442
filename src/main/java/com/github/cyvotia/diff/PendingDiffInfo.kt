package com.github.cyvotia.diff

/**
 * Represents information about a pending diff for a file.
 */
data class PendingDiffInfo(
    var filePath: String = "",
    var originalContent: String = "",
    var updatedContent: String = "",
    var isInvalid: Boolean = false
)
