/*
 * Builds a horizontal header row showing the Copilot user's icon overlapped with the agent's small
 * avatar, followed by the user's bold name and grey "used <agentName>" text. The name and text
 * labels come from the JPanel extensions appendUserName and appendSecondaryText, so the row is
 * styled the same way as UserPanel. The panel is transparent so the parent background shows
 * through.
 */
package com.github.cyvotia.agent.message

import com.github.cyvotia.chat.agent.avatar.RemoteAgentAvatar
import com.github.cyvotia.chat.user.GitHubUser
import com.github.cyvotia.chat.user.Users
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.component.RoundEmptyBorder
import javax.swing.BoxLayout
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.OverlayLayout

class RemoteAgentUserPanel(agentAvatar: RemoteAgentAvatar, agentName: String) : JPanel() {
    private val user: GitHubUser = Users.copilotUser

    init {
        isOpaque = false
        layout = BoxLayout(this, BoxLayout.X_AXIS)

        val iconPanel = JPanel().apply {
            isOpaque = false
            // OverlayLayout stacks both icons in one spot and places them by their alignmentX
            // values.
            layout = OverlayLayout(this)

            // Append user icon
            val userIcon = user.icon.apply {
                border = RoundEmptyBorder(
                    Style.Colors.separators,
                    user.icon.icon.iconWidth,
                    1,
                    1,
                    1,
                    1,
                    0
                )
                // With 0.9 here and 0 on the agent icon, the alignment point is 90% across the
                // user icon and at the agent icon's left edge, so the user icon sits mostly to the
                // left and the two overlap by about a tenth of its width.
                alignmentX = 0.9f
            }

            // Append agent icon
            val agentIcon = JLabel(agentAvatar.small).apply {
                border = RoundEmptyBorder(
                    Style.Colors.separators,
                    agentAvatar.small.iconWidth,
                    1,
                    1,
                    0,
                    1,
                    1
                )
                alignmentX = 0f
            }

            // The user icon is added first; OverlayLayout paints later children underneath earlier
            // ones.
            add(userIcon)
            add(agentIcon)
        }

        add(iconPanel)

        this.appendUserName(user.name)
        this.appendAgentName(agentName)
    }

    private fun appendAgentName(agentName: String) {
        appendSecondaryText("used $agentName")
    }
}
