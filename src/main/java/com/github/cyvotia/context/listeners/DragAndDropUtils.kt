package com.github.cyvotia.context.listeners

import com.intellij.openapi.vfs.VirtualFile

object DragAndDropUtils {

    /**
     * Extracts a VirtualFile from an object, either directly when it is a VirtualFile
     * or via its getVirtualFile() method found by reflection.
     */
    fun extractVirtualFileFromObject(obj: Any?): VirtualFile? {
        // Any object with a public no-argument getVirtualFile() works. A missing method, a failed
        // call or a non-VirtualFile result yields null.
        if (obj == null) return null

        return when (obj) {
            is VirtualFile -> obj
            else -> {
                // Try to get virtualFile via reflection
                runCatching { obj.javaClass.getMethod("getVirtualFile") }.getOrNull()?.let { method ->
                    runCatching { method.invoke(obj) as? VirtualFile }.getOrNull()
                }
            }
        }
    }
}
