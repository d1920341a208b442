/*
 * Pairs an editor file with the Java context retrieved for it, which may be null.
 */
package com.github.cyvotia.completion.context.provider.java

import com.intellij.openapi.vfs.VirtualFile

internal data class ActiveFile(
    val file: VirtualFile,
    val context: JavaContextResult?,
)
