/*
 * Marks whether a FileSearchResult's file came from the project or from a library.
 */
package com.github.cyvotia.services

enum class FileSource {
    PROJECT,
    LIBRARY
}
