@file:JvmName("FileServiceKt")

package com.github.cyvotia.platform.utils

import com.intellij.openapi.vfs.VirtualFile

/**
 * Implementation of file service
 */
fun FileService(): FileService = object : FileService {

    // A new wrapper is built on each access. The value is null when there is no current file.
    override val currentFile: File?
        get() = project.currentFile?.let { File(it) }

}

/**
 * Wraps a virtual file, capturing its URI at creation
 */
fun File(file: VirtualFile): File = object : File {
    // The URI is read once at creation, so a later rename or move does not update it.
    override val uri: String = file.uri
}
