/*
 * Shows a directory reference. Its tooltip is the full directory path, and its icon is a folder,
 * or the blocked icon when the caller reports the directory as blocked.
 */
package com.github.cyvotia.context.references.components

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.chat.contentExclusion.ContentExclusionStatusService
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.intellij.icons.AllIcons
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager

import javax.swing.Icon

/**
 * A component that represents a directory as a reference.
 * Handles directory-specific functionality and behavior.
 */
internal class DirectoryReferenceComponent(
    virtualFile: VirtualFile,
    project: Project,
    referenceType: ReferenceType,
    isReadOnly: Boolean = false,
    log: Logger = GitHubLogger(ReferenceComponent::class.java),
    psiManagerProvider: () -> PsiManager = { PsiManager.getInstance(project) },
    contentExclusionsStatusService: ContentExclusionStatusService = ContentExclusionStatusService()
) : ReferenceComponent(
    virtualFile,
    project,
    referenceType,
    isReadOnly,
    log,
    psiManagerProvider,
    contentExclusionsStatusService
) {
    init {
        setupDirectorySpecificTooltip()
    }
    
    private fun setupDirectorySpecificTooltip() {
        toolTipText = virtualFile.path
    }
    
    // Replaces the inherited icon choice with a fixed pair and does no file lookup, so it returns
    // at once even though it is a suspend function. The !! throws if the blocked icon field is
    // null.
    override suspend fun iconForFile(isBlocked: Boolean): Icon {
        return if (isBlocked) {
            CopilotIcons.CopilotBlocked!!
        } else {
            AllIcons.Nodes.Folder
        }
    }
}
