/*
 * Start and end positions of a span; only their lines are used.
 */
package com.github.cyvotia.agent.edit.message.workingSet

data class FileEditReferenceRange(
    val start: FileEditReferencePosition,
    val end: FileEditReferencePosition,
)
