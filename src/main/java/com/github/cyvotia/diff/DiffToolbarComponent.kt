/*
 * Builds a floating toolbar panel for one editor with Accept All and Discard All buttons, previous
 * and next buttons, and a "current of total" label between those two. The owner supplies a
 * callback for each action plus the getDiffBlockInfo supplier. A Swing timer polls that supplier
 * every 200 ms to refresh the label. The popup field is set after construction, so the accept and
 * discard actions can close the hosting popup before running their callbacks. dispose must be
 * called to stop the timer, which otherwise keeps repeating.
 */
package com.github.cyvotia.diff

import com.github.cyvotia.util.ButtonUtils
import com.intellij.icons.AllIcons
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.ui.awt.RelativePoint
import com.intellij.util.ui.JBUI
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.Point
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingConstants
import javax.swing.Timer

class DiffToolbarComponent(
    val editor: Editor,
    val onAccept: () -> Unit,
    val onDiscard: () -> Unit,
    val onNextDiffBlock: () -> Unit,
    val onPreviousDiffBlock: () -> Unit,
    val getDiffBlockInfo: () -> Pair<Int, Int>,
    var popup: JBPopup? = null
) : JPanel(FlowLayout(FlowLayout.CENTER, 10, 0)) {
    
    private val lineHeight = editor.lineHeight
    /**
     * Ten pixels taller than an editor line to leave room for the 5-pixel empty border above and
     * below; for example, a 17-pixel line gives 27.
     */
    private val panelHeight = lineHeight + 10

    private val acceptButton = ButtonUtils.createButton(
        text = "Accept All",
        bgColor = DiffConstants.Colors.ACCEPT_BUTTON,
        hoverColor = DiffConstants.Colors.ACCEPT_BUTTON_HOVER,
        action = {
            popup?.cancel()
            onAccept()
        },
        height = lineHeight
    )
    
    private val discardButton = ButtonUtils.createButton(
        text = "Discard All",
        bgColor = DiffConstants.Colors.DISCARD_BUTTON,
        hoverColor = DiffConstants.Colors.DISCARD_BUTTON_HOVER,
        action = {
            popup?.cancel()
            onDiscard()
        },
        height = lineHeight
    )

    private val previousButton = ButtonUtils.createButton(
        icon = AllIcons.Actions.PreviousOccurence,
        bgColor = DiffConstants.Colors.TOOLBAR_BUTTON_BG,
        hoverColor = DiffConstants.Colors.TOOLBAR_BUTTON_HOVER,
        action = onPreviousDiffBlock,
        height = lineHeight
    )

    private val nextButton = ButtonUtils.createButton(
        icon = AllIcons.Actions.NextOccurence,
        bgColor = DiffConstants.Colors.TOOLBAR_BUTTON_BG,
        hoverColor = DiffConstants.Colors.TOOLBAR_BUTTON_HOVER,
        action = onNextDiffBlock,
        height = lineHeight
    )

    private val positionLabel = JLabel("", SwingConstants.CENTER).apply {
        font = font.deriveFont(Font.BOLD, JBUI.scale(11).toFloat())
        foreground = DiffConstants.Colors.TOOLBAR_TEXT_COLOR
        isOpaque = false
    }

    /**
     * Fires on the Swing event thread every 200 ms and repeats until dispose stops it, so the
     * label follows navigation done outside this toolbar.
     */
    private val updateTimer = Timer(200) {
        updatePositionLabel()
    }

    init {
        isOpaque = true
        background = DiffConstants.Colors.TOOLBAR_BG
        border = JBUI.Borders.empty(5)
        
        acceptButton.preferredSize = Dimension(JBUI.scale(80), lineHeight)
        discardButton.preferredSize = Dimension(JBUI.scale(80), lineHeight)
        previousButton.preferredSize = Dimension(JBUI.scale(30), lineHeight)
        nextButton.preferredSize = Dimension(JBUI.scale(30), lineHeight)
        
        add(acceptButton)
        add(discardButton)
        add(previousButton)
        add(positionLabel)
        add(nextButton)

        preferredSize = Dimension(JBUI.scale(360), panelHeight)

        // Fills the label once right away, so it is not blank until the timer's first tick 200 ms
        // later.
        updatePositionLabel()
        updateTimer.start()
    }

    private fun updatePositionLabel() {
        // The supplier returns (current, total). For example, (2, 5) shows "2 of 5", and a total
        // of zero or less clears the label.
        val (current, total) = getDiffBlockInfo()
        if (total > 0) {
            positionLabel.text = "$current of $total"
        } else {
            positionLabel.text = ""
        }
        positionLabel.preferredSize = Dimension(JBUI.scale(60), lineHeight)
        positionLabel.foreground = DiffConstants.Colors.TOOLBAR_TEXT_COLOR
    }

    /**
     * Centres the toolbar horizontally over the editor component and places it 60 pixels above the
     * component's bottom edge. For example, an 800-wide editor and a 360-wide toolbar give x =
     * 220. The point is relative to editor.component, so a zero-size component yields negative
     * coordinates.
     */
    fun calculatePosition(): RelativePoint {
        val editorComponent = editor.component
        val x = (editorComponent.width / 2) - (preferredSize.width / 2)
        val y = editorComponent.height - 60
        return RelativePoint(editorComponent, Point(x, y))
    }

    /**
     * Only stops the label timer; the owner cancels the popup separately.
     */
    fun dispose() {
        updateTimer.stop()
    }
}
