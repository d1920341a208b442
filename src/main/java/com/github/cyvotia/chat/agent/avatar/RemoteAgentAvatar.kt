/*
 * Pairs a small and a large icon, built at sizes 24 and 48 from one image; the fields are mutable
 * so an avatar already handed out can be redrawn in place.
 */
package com.github.cyvotia.chat.agent.avatar

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.chat.user.AutoScaledIcon
import com.github.cyvotia.ui.component.toBufferedImage
import java.awt.image.BufferedImage
import javax.swing.Icon

data class RemoteAgentAvatar(var small: Icon, var large: Icon) {
    companion object {
        val DEFAULT_ICON: RemoteAgentAvatar = RemoteAgentAvatar(
            small = CopilotIcons.CopilotUserBadge,
            large = CopilotIcons.CopilotUserBadge,
        )

        val DEFAULT_IMAGE = CopilotIcons.CopilotUserBadge.toBufferedImage()

        fun fromImage(image: BufferedImage): RemoteAgentAvatar {
            val small = AutoScaledIcon(image, 24, arcRatio = 1.0)
            val large = AutoScaledIcon(image, 48, arcRatio = 1.0)
            return RemoteAgentAvatar(small, large)
        }
    }

    /**
     * Reassigns both fields, so copies that share the earlier icons keep them.
     */
    fun update(image: BufferedImage) {
        small = AutoScaledIcon(image, 24, arcRatio = 1.0)
        large = AutoScaledIcon(image, 48, arcRatio = 1.0)
    }
}
