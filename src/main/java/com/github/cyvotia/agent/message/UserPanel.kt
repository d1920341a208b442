/*
 * Header row components for chat messages: UserPanel lays out a user's round-bordered icon and
 * bold name horizontally, and can add grey secondary text such as a confirmation state. The two
 * JPanel extensions at the bottom add the name and secondary labels with shared styling and are
 * also used by RemoteAgentUserPanel, so headers look alike.
 */
package com.github.cyvotia.agent.message

import com.github.cyvotia.chat.user.GitHubUser
import com.github.cyvotia.chat.user.Users
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.component.RoundEmptyBorder
import javax.swing.BoxLayout
import javax.swing.JPanel
import java.awt.Font
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import javax.swing.JLabel
import javax.swing.plaf.FontUIResource

class UserPanel(user: GitHubUser) : JPanel() {

    companion object {
        fun copilotUserPanel(): UserPanel =
            UserPanel(Users.copilotUser)
    }

    init {
        isOpaque = false
        layout = BoxLayout(this, BoxLayout.X_AXIS)

        // Append user icon
        val userIcon = user.icon.apply {
            border = RoundEmptyBorder(Style.Colors.separators, user.icon.icon.iconWidth, 1, 1, 1, 1, 1)
        }
        add(userIcon)

        // Append user name
        appendUserName(user.name)
    }

    /**
     * Appends after the name, e.g. passing "Accepted" adds the label "Accepted confirmation"; each
     * call adds another label.
     */
    fun appendConfirmationState(state: String) {
        appendSecondaryText("$state confirmation")
    }
}

/**
 * Derives the bold font from the label's current font so name and size stay as the look and feel
 * set them.
 */
internal fun JPanel.appendUserName(userName: String) {
    val userNameLabel = JLabel(userName).apply {
        border = Style.Borders.userNameBorder
        font = FontUIResource(font.name, Font.BOLD, font.size)
        addComponentListener(object : ComponentAdapter() {
            // Bold is applied again on every resize, so a font replaced later, for example by a UI
            // update, turns bold again.
            override fun componentResized(e: ComponentEvent) {
                font = FontUIResource(font.name, Font.BOLD, font.size)
            }
        })
    }

    add(userNameLabel)
}

/**
 * Shares the name label's border but uses the secondary text colour, so it reads as muted text
 * beside the name.
 */
internal fun JPanel.appendSecondaryText(text: String) {
    val secondaryTextLabel = JLabel(text).apply {
        border = Style.Borders.userNameBorder
        foreground = Style.Colors.SECONDARY_TEXT
    }

    add(secondaryTextLabel)
}
