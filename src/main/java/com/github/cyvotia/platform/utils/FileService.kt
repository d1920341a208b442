package com.github.cyvotia.platform.utils

/**
 * Service that gives access to the current file
 */
interface FileService {

    /**
     * Access the currently opened file
     */
    val currentFile: File?

}
