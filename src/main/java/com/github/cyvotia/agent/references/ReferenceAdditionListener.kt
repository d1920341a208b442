package com.github.cyvotia.agent.references

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * Plain callback contract, implemented by the agent topic's companion object.
 */
interface ReferenceAdditionListener {
    /**
     * Callback when a reference to [virtualFile] is added.
     */
    fun onReferenceAddition(project: Project, virtualFile: VirtualFile)
}
