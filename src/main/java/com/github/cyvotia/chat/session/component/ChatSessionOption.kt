/*
 * Draws one clickable list row with an icon, a main label and an optional right-aligned secondary
 * label on a rounded background. The background follows three states: keyboard focus outranks
 * hover, which outranks the resting backgroundColor. A narrow marker is drawn on the left when the
 * row is selected. One mouse adapter is shared by the panel and its children, so clicks and hovers
 * over the labels behave like those on the row.
 */
package com.github.cyvotia.chat.session.component

import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.component.inAllChildren
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.Icon
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JPopupMenu

class ChatSessionOption(
    icon: Icon,
    var text: String,
    secondaryText: String = "",
    var contextMenu: JPopupMenu? = null,
    val onClick: () -> Unit = {},
) : JPanel(BorderLayout()) {
    // The setter also sets Swing's background. This stored value is what the row falls back to
    // when hover and focus end.
    var backgroundColor: Color? = null
        set(value) {
            field = value
            background = value
        }
    var hoverColor: Color? = JBUI.CurrentTheme.List.Hover.background(true)
    // The label is built once from the initial text, so assigning text later does not change what
    // it shows.
    val textComponent: JLabel = JLabel(text)
    var isSelected: Boolean = false
    var hasKeyboardFocus: Boolean = false
    var hasHover: Boolean = false

    init {
        // The panel is transparent, so Swing does not fill a square background. paintComponent
        // draws the rounded shape itself.
        isOpaque = false

        add(
            JLabel(icon).apply {
                border = Style.Borders.chatSessionOptionIconBorder
            },
            BorderLayout.WEST
        )
        add(textComponent, BorderLayout.CENTER)

        if (secondaryText.isNotEmpty()) {
            add(
                JLabel(secondaryText).apply {
                    foreground = Style.Colors.SECONDARY_TEXT
                    border = Style.Borders.chatSessionOptionSecondaryTextBorder
                },
                BorderLayout.EAST
            )
        }

        val mouseAdapter = object : MouseAdapter() {
            override fun mouseEntered(e: MouseEvent?) {
                hasHover = true
                // While the row has keyboard focus, hover is only recorded. removeKeyboardFocus
                // later uses that record to pick the hover color.
                if (hasKeyboardFocus) return
                background = hoverColor
                revalidate()
                repaint()
            }

            override fun mouseExited(e: MouseEvent?) {
                hasHover = false
                if (hasKeyboardFocus) return
                background = backgroundColor
                revalidate()
                repaint()
            }

            override fun mouseClicked(e: MouseEvent?) {
                // A right-click opens the menu only when a menu is set. Every other click, and any
                // click when no menu is set, runs onClick.
                if (contextMenu == null || e?.button != MouseEvent.BUTTON3) {
                    onClick()
                } else {
                    // The event's component can be a child label, and the menu is positioned in
                    // that component's coordinates.
                    contextMenu!!.show(e!!.component, e.x, e.y)
                }
            }
        }

        this.addMouseListener(mouseAdapter)
        // This runs after all labels are added, so it covers them. Children added later would not
        // get the listener.
        inAllChildren { it.addMouseListener(mouseAdapter) }

        isFocusable = true
        border = Style.Borders.chatSessionOptionBorder
    }

    override fun paintComponent(g: Graphics) {
        // Painting uses a copy of the graphics context, which is disposed, so the antialias hint
        // does not leak to other painting.
        val g2 = g.create() as Graphics2D
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g2.color = background
        // The fill starts at x 8, leaving the left strip free for the selection marker at x 1, 5
        // px wide.
        g2.fillRoundRect(8, 0, width - 8, height, 6, 6)

        if (isSelected) {
            g2.color = Style.Colors.SELECTED_CONVERSATION
            g2.fillRoundRect(1, 0, 5, height, 4, 4)
        }
        g2.dispose()
    }

    fun applyKeyboardFocus() {
        hasKeyboardFocus = true
        // The focus color replaces the shown background but leaves backgroundColor untouched, so
        // the resting color can be restored.
        background = JBUI.CurrentTheme.Focus.focusColor()
        revalidate()
        repaint()
    }

    fun removeKeyboardFocus() {
        hasKeyboardFocus = false
        // The resting color is applied first, then hover overrides it if the pointer is still over
        // the row.
        background = backgroundColor

        if (hasHover) {
            background = hoverColor
        }

        revalidate()
        repaint()
    }
}
