/*
 * Value holder for a fixed relative path, built from either a Path or a string.
 */
package com.github.cyvotia.customization

import java.nio.file.Path
import java.nio.file.Paths

data class StaticFilePathDescriptor(
    val relativePath: Path
) {
    constructor(relativePath: String) : this(Paths.get(relativePath))
}
