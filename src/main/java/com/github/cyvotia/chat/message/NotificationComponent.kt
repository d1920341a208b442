/*
 * Builds a one-row panel with an icon and a colored HTML message, both chosen by the notification
 * type. The init block puts the icon in grid column 0 and the text label in column 1. Column 1
 * takes all the spare width. The panel then sets its border from Style.
 */
package com.github.cyvotia.chat.message

import com.github.cyvotia.platform.utils.toHexString
import com.github.cyvotia.style.Style
import com.intellij.icons.AllIcons
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import javax.swing.BorderFactory
import javax.swing.Icon
import javax.swing.JLabel
import javax.swing.JPanel

class NotificationComponent(
    private val message: String,
    private val type: NotificationType = NotificationType.INFO
) : JPanel(GridBagLayout()) {

    init {
        // Add the notification icon
        add(JLabel(icon()), leftConstraint())

        val linkLabel = JLabel(generateFormattedContent())
        // An empty left border of 7 pixels keeps the text apart from the icon.
        linkLabel.border = BorderFactory.createEmptyBorder(0, 7, 0, 0)
        add(linkLabel, rightConstraint())

        border = Style.Borders.notificationBelowEmptyMessageBorder
    }

    /**
     * Both branches wrap the message in a font tag. INFO takes its color as hex from Style's
     * secondary text color, and ERROR uses a fixed color literal.
     */
    private fun generateFormattedContent(): String {
        return when (type) {
            NotificationType.INFO -> {
                "<html><font color='#${Style.Colors.SECONDARY_TEXT.toHexString()}'>${message}</font></html>"
            }
            NotificationType.ERROR -> {
                "<html><font color='#DB5C5C'>${message}</font></html>"
            }
        }
    }

    private fun icon(): Icon {
        return when (type) {
            NotificationType.INFO -> AllIcons.General.Information
            NotificationType.ERROR -> AllIcons.General.Error
        }
    }

    /**
     * With weightx 0.0 the icon column keeps its preferred width and does not grow.
     */
    private fun leftConstraint() = GridBagConstraints().apply {
        weightx = 0.0
        gridwidth = 1
        gridx = 0
    }

    /**
     * HORIZONTAL fill with weightx 1.0 stretches the label across the remaining width, and
     * REMAINDER makes it the last cell in the row.
     */
    private fun rightConstraint() = GridBagConstraints().apply {
        fill = GridBagConstraints.HORIZONTAL
        weightx = 1.0
        gridwidth = GridBagConstraints.REMAINDER
        gridx = 1
    }
}
