package com.github.cyvotia.common

import com.intellij.util.ui.JBUI
import javax.swing.JLabel

/**
 * Makes a JLabel accessible via keyboard and mouse for click actions.
 * This component can receive keyboard focus (Tab navigation) and
 * responds to both keyboard (Enter/Space) and mouse click events.
 */
class KeyboardAccessibleLabel(labelText: String, var action: () -> Unit) : JLabel() {
    init {
        text = labelText
        // Focusable so Tab can reach the label and it receives the key events below.
        isFocusable = true

        // The insets match the focused border (matte 2 plus empty 2,0,2,0 gives 4,2,4,2), so the
        // text doesn't shift when focus changes.
        val defaultBorder = javax.swing.BorderFactory.createEmptyBorder(4, 2, 4, 2)
        border = defaultBorder

        // Pointing hand cursor for clickable appearance
        cursor = java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR)

        // Set accessibility properties
        accessibleContext = getAccessibleContext()
        accessibleContext?.accessibleDescription = "Link"

        // Add focus indicator
        addFocusListener(object : java.awt.event.FocusAdapter() {
            override fun focusGained(e: java.awt.event.FocusEvent) {
                val focusBorder = javax.swing.BorderFactory.createMatteBorder(
                    2, 2, 2, 2,
                    JBUI.CurrentTheme.Focus.focusColor()
                )
                border = javax.swing.BorderFactory.createCompoundBorder(
                    focusBorder,
                    javax.swing.BorderFactory.createEmptyBorder(2, 0, 2, 0)
                )
            }

            override fun focusLost(e: java.awt.event.FocusEvent) {
                border = defaultBorder
            }
        })

        addKeyListener(object : java.awt.event.KeyAdapter() {
            override fun keyPressed(e: java.awt.event.KeyEvent) {
                // Enter and Space run the action, so the focused label acts like a button.
                if (e.keyCode == java.awt.event.KeyEvent.VK_ENTER || e.keyCode == java.awt.event.KeyEvent.VK_SPACE) {
                    action()
                }
            }
        })

        addMouseListener(object : java.awt.event.MouseAdapter() {
            // A click with any mouse button runs the action.
            override fun mouseClicked(e: java.awt.event.MouseEvent) {
                action()
            }
        })
    }
}
