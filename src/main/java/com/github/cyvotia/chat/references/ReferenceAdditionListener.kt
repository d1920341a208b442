/*
 * Callback for a file being added as a chat reference within a given project.
 */
package com.github.cyvotia.chat.references

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * Listens to the reference addition.
 */
interface ReferenceAdditionListener {
    fun onReferenceAddition(project: Project, virtualFile: VirtualFile)
}
