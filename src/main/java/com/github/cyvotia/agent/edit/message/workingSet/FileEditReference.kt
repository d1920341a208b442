/*
 * Points to a file by URI, with an optional range and the content used for restoring it.
 */
package com.github.cyvotia.agent.edit.message.workingSet

data class FileEditReference(
    val uri: String,
    val range: FileEditReferenceRange? = null,
    val originalContent: String? = null
) : EditReference
