/*
 * Shows a user's own chat message as a flat panel in the user-message background color, on top of
 * the shared MessageComponent behavior. Its action row offers copy and delete actions plus the
 * developer panel, and it stays visible. Clicking the panel moves keyboard focus to it.
 */
package com.github.cyvotia.chat.message

import com.github.cyvotia.chat.conversation.ConversationService
import com.github.cyvotia.chat.panels.ActionButtonsPanel
import com.github.cyvotia.style.Style
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.project.Project
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

class UserMessageComponent(
    chatMessage: ChatMessage,
    deleteMessage: DeleteMessage = DeleteMessage {},
    conversationService: ConversationService,
    project: Project
) : MessageComponent(
    chatMessage,
    conversationService,
    project
) {
    protected var retryMessage: RetryMessage = RetryMessage {}
    // Clicks request focus for the clicked component, which only works because isFocusable is set
    // in init.
    private val mouseListener = object : MouseAdapter() {
        override fun mouseClicked(e: MouseEvent?) {
            e?.component?.requestFocusInWindow()
        }
    }

    init {
        isOpaque = true
        background = Style.Colors.Message.userMessageBackground


        val actionPanelEntries = listOf<AnAction>(
            CopyMarkdownContentsAction(chatMessage),
            DeleteMessageAction(this, deleteMessage)
        )

        // Setup combined action panel
        replaceActionPanels(
            ActionButtonsPanel(actionPanelEntries),
            developerActionPanel(chatMessage)
        )
        // Unlike a default hidden panel, the action row is shown at once.
        combinedActionPanel.isVisible = true

        isFocusable = true
        addMouseListener(mouseListener)

    }

    // Fills the whole bounds with the background color and skips super.paintComponent. Child
    // components are still drawn afterwards by paintChildren.
    override fun paintComponent(g: Graphics) {
        val g2d = g.create() as Graphics2D
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g2d.color = Style.Colors.Message.userMessageBackground
        g2d.fillRect(0, 0, getWidth(), height)
        g2d.dispose()
    }
}
