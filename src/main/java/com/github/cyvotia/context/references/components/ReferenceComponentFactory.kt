/*
 * Chooses which ReferenceComponent subclass to build for a file and passes every other argument
 * through unchanged.
 */
package com.github.cyvotia.context.references.components

import com.github.cyvotia.chat.contentExclusion.ContentExclusionStatusService
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.platform.utils.isImageFile
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager

object ReferenceComponentFactory {
    fun create(
        virtualFile: VirtualFile,
        project: Project,
        referenceType: ReferenceType,
        isCurrentFile: Boolean = false,
        isReadOnly: Boolean = false,
        log: Logger = GitHubLogger(ReferenceComponent::class.java),
        psiManagerProvider: () -> PsiManager = { PsiManager.getInstance(project) },
        contentExclusionsStatusService: ContentExclusionStatusService = ContentExclusionStatusService(),
    ): ReferenceComponent {
        // The first matching branch wins, in this order: current file, directory, MCP tool, image,
        // then plain file. For example, a directory passed with isCurrentFile true becomes a
        // CurrentFileReferenceComponent.
        return when {
            isCurrentFile -> {
                CurrentFileReferenceComponent(virtualFile, project, referenceType, isReadOnly, log, psiManagerProvider, contentExclusionsStatusService)
            }

            virtualFile.isDirectory -> {
                DirectoryReferenceComponent(virtualFile, project, referenceType, isReadOnly, log, psiManagerProvider, contentExclusionsStatusService)
            }

            // This is checked before images, so a file that matches both gets a
            // ToolReferenceComponent.
            virtualFile.isMcpTool() -> {
                ToolReferenceComponent(virtualFile, project, referenceType, isReadOnly, log, psiManagerProvider, contentExclusionsStatusService)
            }

            isImageFile(virtualFile) -> {
                ImageReferenceComponent(virtualFile, project, referenceType, isReadOnly, log, psiManagerProvider, contentExclusionsStatusService)
            }

            else -> {
                // Anything that matches none of the branches above becomes a plain file chip.
                FileReferenceComponent(virtualFile, project, referenceType, isReadOnly, log, psiManagerProvider, contentExclusionsStatusService)
            }
        }
    }
}
