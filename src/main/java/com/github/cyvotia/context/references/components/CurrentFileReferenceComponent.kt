/*
 * Shows the current-file reference in one of two forms: a read-only chip with a small "current
 * file" label, or an editable chip with an on/off switch that flips whether the file counts as
 * visible. One flag, isShown, drives the switch state, the file-name colour and the isFileVisible
 * answer. The inherited close button is removed in both forms. Toggle colours are written into the
 * global UIManager defaults before the first switch is built.
 */
package com.github.cyvotia.context.references.components

import com.github.cyvotia.chat.contentExclusion.ContentExclusionStatusService
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.style.Style
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.intellij.ui.components.OnOffButton

import java.awt.Cursor
import java.awt.Dimension
import java.awt.Insets

import javax.swing.BorderFactory
import javax.swing.JLabel
import javax.swing.UIManager

internal class CurrentFileReferenceComponent(
    virtualFile: VirtualFile,
    project: Project,
    referenceType: ReferenceType,
    isReadOnly: Boolean = false,
    log: Logger = GitHubLogger(ReferenceComponent::class.java),
    psiManagerProvider: () -> PsiManager = { PsiManager.getInstance(project) },
    contentExclusionsStatusService: ContentExclusionStatusService = ContentExclusionStatusService()
) : ReferenceComponent(virtualFile, project, referenceType, isReadOnly, log, psiManagerProvider, contentExclusionsStatusService) {
    
    // Starts false. While it is false the switch is ON, the name uses the primary text colour and
    // isFileVisible returns true.
    private var isShown = false
    // This is built as a property initialiser, which runs before the init block, so
    // setupCurrentFileSpecificComponents can add it. It is null in read-only mode.
    private val toggleButton: OnOffButton? = if (!isReadOnly) createToggleButton() else null

    companion object {
        @Volatile
        private var onOffColorsApplied = false

        /**
         * These keys are shared UIManager defaults, so they colour every toggle button that reads
         * them, not only this one. The flag skips the writes after the first completed call.
         */
        private fun applyOnOffButtonColorsOnce() {
            if (onOffColorsApplied) return

            UIManager.put("ToggleButton.onBackground", Style.Colors.CURRENT_FILE_TOGGLE_ON_BACKGROUND)
            UIManager.put("ToggleButton.onForeground", Style.Colors.CURRENT_FILE_TOGGLE_ON_FOREGROUND)
            UIManager.put("ToggleButton.offBackground", Style.Colors.CURRENT_FILE_TOGGLE_OFF_BACKGROUND)
            UIManager.put("ToggleButton.offForeground", Style.Colors.CURRENT_FILE_TOGGLE_OFF_FOREGROUND)
            UIManager.put("ToggleButton.buttonColor", Style.Colors.CURRENT_FILE_TOGGLE_BUTTON_COLOR)
            UIManager.put("ToggleButton.borderColor", Style.Colors.CURRENT_FILE_TOGGLE_BORDER_COLOR)

            onOffColorsApplied = true
        }
    }

    fun isFileVisible(): Boolean = !isShown

    init {
        setupCurrentFileSpecificComponents()
        setupTooltip()

        // Editable chips get 2px of vertical and 5px of horizontal empty padding. Read-only chips
        // leave the border unchanged here.
        if (!isReadOnly) {
            border = BorderFactory.createEmptyBorder(2, 5, 2, 5)
        }
    }

    private fun setupCurrentFileSpecificComponents() {
        // Remove the default close button
        close?.let { remove(it) }

        toggleButton?.let { add(it) }

        if (isReadOnly) add(createCurrentFileLabel())
    }

    private fun setupTooltip() {
        toolTipText = "<html>Current File Context<br>${virtualFile.path}</html>"
    }
    
    private fun createCurrentFileLabel(): JLabel = JLabel("current file").apply {
        // Scales the label font to 85% of its size, so for example 12pt becomes 10.2pt.
        font = font.deriveFont(font.size2D * 0.85f)
        foreground = Style.Colors.SECONDARY_TEXT
        border = BorderFactory.createEmptyBorder(0, 2, 0, 2)
    }
    
    private fun createToggleButton(): OnOffButton {
        applyOnOffButtonColorsOnce()
        
        return OnOffButton().apply {
            isSelected = true // ON by default
            addActionListener { toggleVisibility() }

            // Pinning the preferred, minimum and maximum sizes fixes the switch at 50x23, so
            // layouts neither stretch nor shrink it.
            preferredSize = Dimension(50, 23)
            minimumSize = Dimension(50, 23)
            maximumSize = Dimension(50, 23)
            
            border = BorderFactory.createEmptyBorder(0, 0, 0, 0)
            margin = Insets(0, 0, 0, 0)
            
            font = font.deriveFont(10.0f)
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        }
    }
    
    // Each click flips isShown and then brings the switch and the name colour in line with it. The
    // first click, for example, sets isShown to true, turns the switch OFF and gives the name the
    // off text colour.
    private fun toggleVisibility() {
        isShown = !isShown
        
        updateToggleButton()
        updateFileNameLabelAppearance()
        
        repaint()
    }
    
    private fun updateToggleButton() {
        toggleButton?.isSelected = !isShown
    }
    
    private fun updateFileNameLabelAppearance() {
        fileNameLabel.foreground = if (!isShown) {
            Style.Colors.PRIMARY_TEXT
        } else {
            Style.Colors.CURRENT_FILE_TOGGLE_OFF_TEXT
        }
    }
    
    override fun paintComponent(g: java.awt.Graphics) {
        super.paintComponent(g)
    }
}
