/*
 * Adapts a VirtualFile to ProjectFile. The name, extension and directory flag are captured once at
 * construction, while the text is loaded again on every read.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.labels

import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile

/**
 * Default implementation of [ProjectFile] wrapping an IntelliJ [VirtualFile].
 */
internal class File(private val virtualFile: VirtualFile) : ProjectFile {
    override val name: String = virtualFile.name
    override val extension: String? = virtualFile.extension
    override val isDirectory: Boolean = virtualFile.isDirectory

    /**
     * Any failure while loading becomes an empty string.
     */
    override fun read(): String =
        runCatching { VfsUtil.loadText(virtualFile) }.getOrElse { "" }

    override fun toString(): String = virtualFile.toString()
}
