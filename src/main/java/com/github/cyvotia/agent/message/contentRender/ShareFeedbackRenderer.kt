/*
 * Builds the view for feedback-sharing content: a left-aligned panel holding one button that, when
 * clicked, shows a warning dialog and opens the feedback page in the system browser only if the
 * user confirms.
 */
package com.github.cyvotia.agent.message.contentRender

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.agent.message.MessageContent
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.ui.MessageDialogBuilder

import java.awt.Component
import java.awt.FlowLayout
import java.net.URI

import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JPanel

/**
 * Renderer for share feedback button content.
 */
class ShareFeedbackRenderer : MessageContentRenderer<MessageContent.ShareFeedback> {
    override val contentType: Class<MessageContent.ShareFeedback> get() {
        return MessageContent.ShareFeedback::class.java
    }

    override fun render(content: MessageContent.ShareFeedback): Component {
        // Zero layout gaps let the empty border alone set the button's offset, with 8px of space
        // above it.
        val panel = JPanel(FlowLayout(FlowLayout.LEFT, 0, 0))
        panel.border = BorderFactory.createEmptyBorder(8, 9, 0, 0)  // 9px left
        val button = JButton("Share feedback")
        button.addActionListener {
            // The dialog text is read from the resource bundle on every click, and the message
            // placeholder is filled with the same target that is browsed below.
            val title = CopilotBundle.get("copilot.chat.open.url.warning.title")
            val message = CopilotBundle.get("copilot.chat.open.url.warning.message", "https://aka.ms/copilot-jetbrains-feedback")
            val ok = MessageDialogBuilder
                .yesNo(title, message)
                .yesText("Continue")
                .noText("Cancel")
                .asWarning()
                .ask(button)
            // ask returns true only for the "Continue" choice, and any other answer leaves the
            // browser closed.
            if (ok) {
                BrowserUtil.browse(URI("https://aka.ms/copilot-jetbrains-feedback"))
            }
        }
        panel.add(button)
        return panel
    }
}
