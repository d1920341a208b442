package com.github.cyvotia.diff

import com.github.cyvotia.util.ButtonUtils
import com.intellij.icons.AllIcons
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.colors.EditorFontType
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import javax.swing.JButton
import javax.swing.JTextArea

/**
 * Utility object containing reusable UI components for diff display.
 */

object DiffUiComponents {

    /**
     * Creates an accept button with standard styling and hover effects.
     */
    fun createAcceptButton(editor: Editor, onClickAction: () -> Unit): JButton {
        // Sizing the button to the editor line height makes it occupy exactly one text line.
        return ButtonUtils.createButton(
            icon = AllIcons.Actions.Checked,
            bgColor = DiffConstants.Colors.ACCEPT_BUTTON,
            hoverColor = DiffConstants.Colors.ACCEPT_BUTTON_HOVER,
            action = onClickAction,
            height = editor.lineHeight
        )
    }

    /**
     * Creates a discard button with standard styling and hover effects.
     */
    fun createDiscardButton(editor: Editor, onClickAction: () -> Unit): JButton {
        return ButtonUtils.createButton(
            icon = AllIcons.Actions.Undo,
            bgColor = DiffConstants.Colors.DISCARD_BUTTON,
            hoverColor = DiffConstants.Colors.DISCARD_BUTTON_HOVER,
            action = onClickAction,
            height = editor.lineHeight
        )
    }

    /**
     * Creates a deletion text area component for displaying deleted lines.
     */
    fun createDeletionTextArea(editor: Editor, text: String): JTextArea {
        // Read-only text area that shows deleted lines in the editor's font on the deleted-line
        // background.
        return JTextArea(text).apply {
            isEditable = false
            isOpaque = true
            background = DiffConstants.Colors.DELETED_LINE
            border = JBUI.Borders.empty()
            lineWrap = false
            wrapStyleWord = false

            // Match editor font and metrics for proper alignment
            UIUtil.getFontWithFallbackIfNeeded(
                editor.colorsScheme.getFont(EditorFontType.PLAIN),
                text
            ).let { font = it }

            // Set proper sizing to match editor line height
            val lineHeight = editor.lineHeight
            // A non-positive line height leaves the rows and margin at the JTextArea defaults.
            if (lineHeight > 0) {
                // One row per line of text. A trailing newline adds an empty row: "a\nb\n" gives 3
                // rows.
                rows = text.lines().count()
                margin = JBUI.insets(2)
            }

            // Prevent focus issues
            isFocusable = false
            // Clicks and focus traversal never move focus out of the editor into this area.
            isRequestFocusEnabled = false
        }
    }
}
