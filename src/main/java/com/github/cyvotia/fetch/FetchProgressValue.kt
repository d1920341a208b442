package com.github.cyvotia.fetch

/**
 * Base interface for progress values.
 */
interface FetchProgressValue {
    /**
     * Lets the receiver tell a chunk ("report") from the end ("end").
     */
    val kind: String
}
