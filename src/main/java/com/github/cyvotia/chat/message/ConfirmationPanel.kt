/*
 * Builds the whole confirmation view once, in the constructor: an HTML title and message above a
 * left-aligned row with the two buttons. Both buttons go through one answer step that disables
 * them before it runs the caller's callback. Once disabled, the buttons fire no further action
 * events, so a request cannot be answered twice from this panel.
 */
package com.github.cyvotia.chat.message

import com.github.cyvotia.chat.conversation.agent.rpc.ConfirmationRequest
import com.github.cyvotia.style.Style
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.FlowLayout
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel

/**
 * A remote agent's confirmation request: its title and message with Accept and Cancel buttons.
 * Either button answers once; after that (or when built [answered]) both buttons are disabled.
 */
class ConfirmationPanel(
    confirmationRequest: ConfirmationRequest,
    approve: () -> Unit,
    cancel: () -> Unit,
    answered: Boolean = false,
) : JPanel(BorderLayout()) {
    private val approveButton = JButton("Accept")
    private val cancelButton = JButton("Cancel")

    init {
        isOpaque = false
        border = JBUI.Borders.empty(8)

        val text = JPanel(BorderLayout()).apply {
            isOpaque = false
            // The title and message are shown as HTML, so they are escaped first and the message's
            // newlines become line breaks; a title such as "a < b" is shown as written.
            add(JLabel("<html><b>${escape(confirmationRequest.title)}</b></html>"), BorderLayout.NORTH)
            add(
                JLabel("<html>${escape(confirmationRequest.message).replace("\n", "<br>")}</html>").apply {
                    foreground = Style.Colors.SECONDARY_TEXT
                    border = JBUI.Borders.emptyTop(4)
                },
                BorderLayout.CENTER,
            )
        }
        add(text, BorderLayout.CENTER)

        approveButton.addActionListener { answer(approve) }
        cancelButton.addActionListener { answer(cancel) }
        add(
            JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply {
                isOpaque = false
                border = JBUI.Borders.emptyTop(8)
                add(approveButton)
                add(cancelButton)
            },
            BorderLayout.SOUTH,
        )
        if (answered) disableButtons()
    }

    /**
     * The buttons are disabled before the callback runs, so they are already off while it works,
     * even if it is slow or throws.
     */
    private fun answer(action: () -> Unit) {
        disableButtons()
        action()
    }

    private fun disableButtons() {
        approveButton.isEnabled = false
        cancelButton.isEnabled = false
    }

    /**
     * The ampersand must be replaced first. If it were replaced later, the "&lt;" and "&gt;" made
     * here would turn into "&amp;lt;" and "&amp;gt;".
     */
    private fun escape(value: String): String =
        value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
}
