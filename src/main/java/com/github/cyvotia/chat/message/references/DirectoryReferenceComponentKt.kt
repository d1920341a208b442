/*
 * Helper that picks an icon for a virtual file, blocking the caller until a read action finishes.
 * Directories get a folder icon; files try PSI, then file type, then generic.
 */
@file:JvmName("DirectoryReferenceComponentKt")

package com.github.cyvotia.chat.message.references

import com.intellij.icons.AllIcons
import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import kotlinx.coroutines.runBlocking
import javax.swing.Icon

internal fun VirtualFile.getIcon(project: Project): Icon {
    return runBlocking {
        readAction {
            if (isDirectory) {
                return@readAction AllIcons.Nodes.Folder
            }

            // Each null result falls through to the next source.
            PsiManager.getInstance(project).findFile(this@getIcon)?.getIcon(0)
                ?: fileType.icon
                ?: AllIcons.FileTypes.Any_type
        }
    }
}
