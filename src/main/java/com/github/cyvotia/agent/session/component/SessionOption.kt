package com.github.cyvotia.agent.session.component

import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.component.inAllChildren
import com.github.cyvotia.CopilotIcons
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.BoxLayout
import javax.swing.Icon
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.SwingUtilities

/**
 * One row of the all-sessions list: an icon, the session name, how long ago it was modified and,
 * for the current session, an arrow. Keyboard-focus color wins over hover color, which wins over
 * the base color.
 */
class SessionOption(
    icon: Icon,
    label: String,
    showArrow: Boolean = false,
    modifiedTimeAgo: String = "",
    var contextMenu: JPopupMenu? = null,
    val onClick: () -> Unit = {},
) : JPanel(BorderLayout()) {
    // Also sets the Swing background, so this base color is what mouse exit and focus loss fall
    // back to.
    var backgroundColor: Color? = null
        set(value) {
            field = value
            background = value
        }
    var hoverColor: Color? = JBUI.CurrentTheme.List.Hover.background(true)
    val textComponent: JLabel = JLabel(label)
    var isSelected: Boolean = false
    var hasKeyboardFocus: Boolean = false
    var hasHover: Boolean = false

    private var onMouseEnter: (SessionOption) -> Unit = {}

    init {
        // Not opaque, so paintComponent draws the rounded background itself.
        isOpaque = false

        add(
            JLabel(icon).apply {
                border = Style.Borders.chatSessionOptionIconBorder
            },
            BorderLayout.WEST
        )
        add(textComponent, BorderLayout.CENTER)

        if (modifiedTimeAgo.isNotEmpty() || showArrow) {
            val east = JPanel().apply {
                isOpaque = false
                layout = BoxLayout(this, BoxLayout.X_AXIS)
            }
            if (modifiedTimeAgo.isNotEmpty()) {
                east.add(
                    JLabel(modifiedTimeAgo).apply {
                        foreground = Style.Colors.SECONDARY_TEXT
                        border = Style.Borders.chatSessionOptionSecondaryTextBorder
                    }
                )
            }
            if (showArrow) {
                east.add(JLabel(CopilotIcons.ChevronRight))
            }
            add(east, BorderLayout.EAST)
        }

        val mouseAdapter = object : MouseAdapter() {
            override fun mouseEntered(e: MouseEvent?) {
                hasHover = true
                onMouseEnter(this@SessionOption)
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
                // A right click opens the menu only when one is set; any other click runs onClick.
                val menu = contextMenu
                if (menu == null || e?.button != MouseEvent.BUTTON3) {
                    onClick()
                } else {
                    val p = SwingUtilities.convertPoint(e.component, e.point, this@SessionOption)
                    menu.show(this@SessionOption, p.x, p.y)
                }
            }
        }

        addMouseListener(mouseAdapter)
        // Children get the same listener so hover and clicks over the labels count for the row.
        inAllChildren { it.addMouseListener(mouseAdapter) }

        isFocusable = true
        border = Style.Borders.chatSessionOptionBorder
    }

    /**
     * Called with this row whenever the pointer enters it, before the hover color is applied.
     */
    fun setOnMouseEnter(listener: (SessionOption) -> Unit) {
        onMouseEnter = listener
    }

    override fun paintComponent(g: Graphics) {
        val g2 = g.create() as Graphics2D
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g2.color = background
        g2.fillRoundRect(8, 0, width - 8, height, 6, 6)

        if (isSelected) {
            g2.color = Style.Colors.SELECTED_CONVERSATION
            g2.fillRoundRect(1, 0, 5, height, 4, 4)
        }
        g2.dispose()
    }

    fun applyKeyboardFocus() {
        hasKeyboardFocus = true
        background = JBUI.CurrentTheme.Focus.focusColor()
        revalidate()
        repaint()
    }

    fun removeKeyboardFocus() {
        hasKeyboardFocus = false
        background = if (hasHover) hoverColor else backgroundColor
        revalidate()
        repaint()
    }
}
