/*
 * Opaque notification box with a rounded border, laid out in a two-column grid: the style's icon
 * is fixed at the top left and the message text sits beside it, taking the extra width. The
 * background color, border color and icon all come from the notification style.
 */
package com.github.cyvotia.chat.message

import com.github.cyvotia.ui.component.RoundLineBorder
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.RenderingHints
import javax.swing.BorderFactory
import javax.swing.JLabel
import javax.swing.JPanel

/**
 * A JPanel that displays a notification panel
 */
class MessageNotificationPanel(private val notificationStyle: NotificationStyle, val text: String) : JPanel(GridBagLayout()) {
    init {
        isOpaque = true
        background = notificationStyle.backgroundColor
        border = RoundLineBorder(notificationStyle.borderColor, roundedCorners = true)

        val gbc = GridBagConstraints()
        gbc.gridx = 0
        gbc.gridy = 0
        // NONE with NORTHWEST keeps the icon at its natural size, pinned to the top left even when
        // the text grows taller.
        gbc.fill = GridBagConstraints.NONE
        gbc.anchor = GridBagConstraints.NORTHWEST

        val iconLabel = JLabel(notificationStyle.icon).apply {
            border = BorderFactory.createEmptyBorder(8, 8, 8, 0)
        }
        add(iconLabel, gbc)

        // Text
        gbc.gridx = 1
        gbc.fill = GridBagConstraints.HORIZONTAL
        gbc.weightx = 1.0

        // Blank-line paragraph breaks become a double br so the HTML label keeps them; single
        // newlines are left as they are.
        val textLabel = JLabel("<html>${text.replace("\n\n", "<br><br>")}</html>").apply {
            border = BorderFactory.createEmptyBorder(8, 8, 8, 8)
        }
        add(textLabel, gbc)
    }

    override fun paintComponent(g: Graphics) {
        val g2 = g.create() as Graphics2D
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g2.color = notificationStyle.backgroundColor
        g2.fillRect(0, 0, width, height)
        g2.dispose()
        super.paintComponent(g2)
    }
}
