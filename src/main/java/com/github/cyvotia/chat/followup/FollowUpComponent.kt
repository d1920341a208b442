package com.github.cyvotia.chat.followup

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.chat.message.ChatFollowUp
import com.github.cyvotia.style.Style
import com.intellij.util.ui.JBUI
import java.awt.Cursor
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JLabel

/**
 * One suggested follow-up: a link-coloured sparkle label with the follow-up's message. A click
 * runs [onClick]; the text is underlined while the pointer is over it.
 */
class FollowUpComponent(
    followUp: ChatFollowUp,
    private val onClick: () -> Unit,
) : JLabel(followUp.message, CopilotIcons.Sparkle, LEADING) {
    private val plainText = followUp.message

    init {
        foreground = Style.Colors.followUp
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        border = JBUI.Borders.empty(2, 0)
        toolTipText = plainText
        addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) = onClick()

            override fun mouseEntered(e: MouseEvent) {
                text = "<html><u>${escape(plainText)}</u></html>"
            }

            override fun mouseExited(e: MouseEvent) {
                text = plainText
            }
        })
    }

    private fun escape(value: String): String =
        value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
}
