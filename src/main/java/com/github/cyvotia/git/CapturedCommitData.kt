package com.github.cyvotia.git

import com.intellij.openapi.vcs.FilePath
import com.intellij.openapi.vcs.changes.Change

// Data class to hold captured commit state
data class CapturedCommitData(
    val includedChanges: List<Change>,
    val includedUnversionedFiles: Collection<FilePath>
)
