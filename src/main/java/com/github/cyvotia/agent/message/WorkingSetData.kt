/*
 * Holds a file, its original text, and an optional new text that is null by default.
 */
package com.github.cyvotia.agent.message

import com.intellij.openapi.vfs.VirtualFile

data class WorkingSetData(
    val file: VirtualFile,
    val originalContent: String,
    val newContent: String? = null
)
