package com.github.cyvotia.platform.utils

/**
 * File identified by its URI
 */
interface File {
    /**
     * The URI of the file
     */
    val uri: String
}
