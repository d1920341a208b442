/*
 * Line and character position in a file; labels display the line plus one.
 */
package com.github.cyvotia.agent.edit.message.workingSet

data class FileEditReferencePosition(
    val line: Int,
    val character: Int,
)
