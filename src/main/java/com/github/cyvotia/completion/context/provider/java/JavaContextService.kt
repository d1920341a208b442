package com.github.cyvotia.completion.context.provider.java

import com.intellij.openapi.vfs.VirtualFile

/**
 * Provides java lsp data for a file
 */
interface JavaContextService {
    /**
     * Returns java lsp context data for the provided file, or null if none is available
     */
    fun contextForFile(file: VirtualFile): JavaContextResult?
}
