package com.github.cyvotia.git

// Result types for background operation
sealed class DiffResult {
    data class Success(val diffs: List<String>) : DiffResult()
    /**
     * Stateless outcomes, so singletons; match them with is or equality.
     */
    object NoChanges : DiffResult()
    object AllChangesOmitted : DiffResult()
}
