package com.github.cyvotia.agent.message

import com.github.cyvotia.chat.user.GitHubUser
import com.github.cyvotia.chat.user.Users
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.component.RoundEmptyBorder
import javax.swing.BoxLayout
import javax.swing.JPanel

class UserPanel(user: GitHubUser) : JPanel() {

    companion object {
        /**
         * Builds a panel for the Copilot user.
         */
        fun copilotUserPanel(): UserPanel =
            UserPanel(Users.copilotUser)
    }

    init {
        isOpaque = false
        layout = BoxLayout(this, BoxLayout.X_AXIS)

        // Append user icon
        val userIcon = user.icon.apply {
            // Wraps the icon in a separator-colored border, sized from the icon's width.
            border = RoundEmptyBorder(Style.Colors.separators, user.icon.icon.iconWidth, 1, 1, 1, 1, 1)
        }
        add(userIcon)

        // Append user name
        appendUserName(user.name)
    }

    fun appendConfirmationState(state: String) {
        // A state of "Accepted" yields "Accepted confirmation".
        appendSecondaryText("$state confirmation")
    }
}
