/*
 * Shows an image file reference that can be marked as unusable by the current model.
 * setModelSupportsImages sets a strikethrough flag and the name label's tooltip, then repaints,
 * and paintComponent draws a line over the file-name label after the normal painting. The icon
 * comes from the file's PSI element and falls back to a generic image icon when no PSI file is
 * found.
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

import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints

import javax.swing.Icon

/**
 * A component that represents an image file as a reference.
 * Handles image-specific functionality and behavior.
 */
internal class ImageReferenceComponent(
    virtualFile: VirtualFile,
    project: Project,
    referenceType: ReferenceType,
    isReadOnly: Boolean = false,
    log: Logger = GitHubLogger(ReferenceComponent::class.java),
    psiManagerProvider: () -> PsiManager = { PsiManager.getInstance(project) },
    contentExclusionsStatusService: ContentExclusionStatusService = ContentExclusionStatusService()
) : ReferenceComponent(virtualFile, project, referenceType, isReadOnly, log, psiManagerProvider, contentExclusionsStatusService) {
    
    private var isStrikethrough = false
    
    // When images are unsupported, the name is struck through and the tooltip names the model, or
    // says "The model" if modelName is null. When they are supported, the tooltip is cleared to
    // null.
    fun setModelSupportsImages(supportsImages: Boolean, modelName: String?) {
        isStrikethrough = !supportsImages
        updateTooltipForModelSupport(supportsImages, modelName)
        repaint()
    }
    
    private fun updateTooltipForModelSupport(supportsImages: Boolean, modelName: String?) {
        val baseToolTip = if (supportsImages) {
            null
        } else if (modelName != null) {
            "$modelName does not support this image type."
        } else {
            "The model does not support this image type."
        }
        
        fileNameLabel.toolTipText = baseToolTip
    }

    override suspend fun iconForFile(isBlocked: Boolean): Icon {
        return if (isBlocked) {
            CopilotIcons.CopilotBlocked!!
        } else {
            getImageIcon()
        }
    }
    
    private fun getImageIcon(): Icon {
        return psiManagerProvider.invoke().findFile(virtualFile)?.getIcon(0) ?: AllIcons.FileTypes.Image
    }
    
    override fun paintComponent(g: Graphics) {
        super.paintComponent(g)
        
        if (isStrikethrough) {
            paintStrikethrough(g)
        }
    }
    
    private fun paintStrikethrough(g: Graphics) {
        // Drawing on a copy of the Graphics keeps the antialiasing hint and the colour from
        // leaking into other painting. The finally disposes of the copy even if drawing throws.
        val g2d = g.create() as Graphics2D
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        
        try {
            drawStrikethroughLine(g2d)
        } finally {
            g2d.dispose()
        }
    }
    
    private fun drawStrikethroughLine(g2d: Graphics2D) {
        val nameLabelRect = fileNameLabel.bounds
        
        g2d.color = fileNameLabel.foreground
        
        val x1 = nameLabelRect.x
        val x2 = nameLabelRect.x + nameLabelRect.width
        // The line spans the full label width at its vertical midpoint, in the label's foreground
        // colour. For example, bounds (10, 4, 80, 16) give a line from x=10 to x=90 at y=12.
        val y = nameLabelRect.y + nameLabelRect.height / 2
        
        g2d.drawLine(x1, y, x2, y)
    }
}
