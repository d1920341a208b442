package com.github.cyvotia.chat.message.references

import com.github.cyvotia.platform.utils.runOnEdt
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.component.update

import java.awt.Component
import java.awt.Cursor
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.RenderingHints
import java.awt.event.MouseEvent

import javax.swing.BorderFactory
import javax.swing.Icon
import javax.swing.JLabel
import javax.swing.JPanel

import java.awt.event.MouseAdapter

/**
 * Represents a clickable UI component in chat messages that shows an icon
 * on the left and the given component on the right.
 *
 * ```
 * ┌─────────────────────────────────────────────────────────┐
 * │ ┌──┐ ┌────────────────────────────────────────────────┐ │
 * │ │  │ │                  Component                     │ │
 * │ └──┘ └────────────────────────────────────────────────┘ │
 * └─────────────────────────────────────────────────────────┘
 * ```
 *
 * The component has hover effects and is fully clickable.
 */
class ChatReferenceComponent(
    icon: Icon,
    component: Component,
    onClick: (ChatReferenceComponent) -> Unit
) : JPanel(GridBagLayout()) {

    /** Shows the text as a plain label on the right. */
    constructor(icon: Icon, text: String, onClick: (ChatReferenceComponent) -> Unit) : this(icon, JLabel(text), onClick)

    init {
        // Stays transparent until hovered, because paintComponent fills only while opaque.
        isOpaque = false
        border = BorderFactory.createEmptyBorder(6, 5, 6, 5)
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)

        // Icon setup - positioned on the left
        val iconLabel = JLabel(icon).apply {
            border = BorderFactory.createEmptyBorder(0, 0, 0, 4)
        }

        add(iconLabel, GridBagConstraints().apply {
            gridx = 0
            gridy = 0
            // Spans two rows though only row 0 is used; NORTHWEST keeps the icon at the top when
            // the component is taller than it.
            gridheight = 2 // Spans two rows
            anchor = GridBagConstraints.NORTHWEST
        })

        add(component, GridBagConstraints().apply {
            gridx = 1
            gridy = 0
            gridheight = 1
            anchor = GridBagConstraints.WEST
            fill = GridBagConstraints.HORIZONTAL
            // weightx = 1.0 ensures the component expands to fill available space
            weightx = 1.0
        })

        // Add mouse handling for hover effects and click actions
        addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent?) = onClick(this@ChatReferenceComponent)

            override fun mouseEntered(e: MouseEvent?) {
                runOnEdt {
                    // Turning opacity on is what makes paintComponent draw the rounded hover fill.
                    isOpaque = true
                    background = Style.Colors.multiUIGrey3
                    update()
                }
            }

            override fun mouseExited(e: MouseEvent?) {
                runOnEdt {
                    // Opacity off stops the fill, and a null background falls back to the
                    // parent's.
                    isOpaque = false
                    background = null
                    update()
                }
            }
        })
    }

    /**
     * Custom painting for the component to support corner rounding.
     *
     * Draws a rounded rectangle with antialiasing for smooth edges when
     * the component is in a hover state.
     */
    override fun paintComponent(g: Graphics) {
        // super.paintComponent is never called, so the default rectangular background is never
        // drawn and only the rounded shape shows.
        if (isOpaque) {
            // Draws on a copy so the antialiasing hint does not reach child components; the copy
            // is disposed right after.
            val g2 = g.create() as Graphics2D
            g2.setRenderingHint(
                RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON
            )
            g2.color = background
            g2.fillRoundRect(0, 0, width, height, 6, 6) // 6px corner radius
            g2.dispose()
        }
    }
}
