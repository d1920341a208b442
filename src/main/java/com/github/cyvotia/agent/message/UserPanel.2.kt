package com.github.cyvotia.agent.message

import com.github.cyvotia.style.Style

import java.awt.Font
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent

import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.plaf.FontUIResource

/**
 * Bold is re-applied on resize because a FontUIResource font can be replaced by the look and feel
 * when the label's UI is updated.
 */
internal fun appendUserName(panel: JPanel, userName: String) {
    val userNameLabel = JLabel(userName).apply {
        border = Style.Borders.userNameBorder
        font = FontUIResource(font.name, Font.BOLD, font.size)
        addComponentListener(object : ComponentAdapter() {
            override fun componentResized(e: ComponentEvent) {
                font = FontUIResource(font.name, Font.BOLD, font.size)
            }
        })
    }

    panel.add(userNameLabel)
}

internal fun appendSecondaryText(panel: JPanel, text: String) {
    val secondaryTextLabel = JLabel(text).apply {
        // Uses the user-name border so secondary text lines up with the name.
        border = Style.Borders.userNameBorder
        foreground = Style.Colors.SECONDARY_TEXT
    }

    panel.add(secondaryTextLabel)
}
