/*
 * Builds the small button rows under a chat answer: the rating pair and a separate developer row.
 * Each row is a transparent flow panel with no gaps, where every action button gets the right-side
 * action border. The two rating actions share no state of their own. They are kept exclusive only
 * by the selection listeners wired in ratingPanel, while the message's stored rating sets where
 * they start.
 */
package com.github.cyvotia.chat.message

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.chat.conversation.ConversationService
import com.github.cyvotia.chat.rating.HelpfulAction
import com.github.cyvotia.chat.rating.UnhelpfulAction
import com.github.cyvotia.chat.utils.copyToClipBoard
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.component.actionButton
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import java.awt.FlowLayout
import javax.swing.JPanel

/**
 * The helpful/unhelpful buttons of an answer. Selecting one deselects the other; the initial
 * state follows the message's stored rating.
 */
internal fun ratingPanel(chatMessage: ChatMessage, conversationService: ConversationService): JPanel {
    val helpful = HelpfulAction(chatMessage, conversationService)
    val unhelpful = UnhelpfulAction(chatMessage, conversationService)
    // When the message has no rating, or one other than these two, both buttons start deselected.
    helpful.setSelected(chatMessage.rating == ChatMessageRating.HELPFUL)
    unhelpful.setSelected(chatMessage.rating == ChatMessageRating.UNHELPFUL)
    // Each listener clears the other action, so selecting one rating deselects the opposite one.
    helpful.addSelectedListener { unhelpful.setSelected(false) }
    unhelpful.addSelectedListener { helpful.setSelected(false) }

    return JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply {
        isOpaque = false
        add(actionButton(helpful).apply { border = Style.Borders.actionButtonBorderRight })
        add(actionButton(unhelpful).apply { border = Style.Borders.actionButtonBorderRight })
    }
}

/**
 * Actions for developers, shown only when the chat debug tools are enabled (see
 * MessageComponent.replaceActionPanels): copying the message's debug details.
 */
internal fun developerActionPanel(chatMessage: ChatMessage): JPanel =
    JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply {
        isOpaque = false
        add(actionButton(CopyDebugInfoAction(chatMessage)).apply { border = Style.Borders.actionButtonBorderRight })
    }

/**
 * Copies the identifiers and state of a message, for bug reports.
 */
private class CopyDebugInfoAction(private val chatMessage: ChatMessage) :
    AnAction("Copy Debug Info", "Copy the message's debug information", CopilotIcons.Copy) {

    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

    override fun actionPerformed(e: AnActionEvent) {
        // Puts one "name: value" line per field on the clipboard, joined by newlines, and a null
        // field prints as "null". Unlike the markdown copy, no notification is shown.
        copyToClipBoard(
            listOf(
                "turnId: ${chatMessage.turnId}",
                "type: ${chatMessage.type}",
                "status: ${chatMessage.status}",
                "model: ${chatMessage.model}",
                "rating: ${chatMessage.rating}",
                "createdAt: ${chatMessage.createdAt}",
                "errorCode: ${chatMessage.errorCode}",
                "errorReason: ${chatMessage.errorReason}",
            ).joinToString("\n")
        )
    }
}
