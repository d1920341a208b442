package com.github.cyvotia.chat.session.component

import com.github.cyvotia.chat.window.actions.BackToCurrentSessionAction
import com.github.cyvotia.style.Style
import com.intellij.openapi.actionSystem.impl.ActionButtonWithText
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.CardLayout
import javax.swing.JPanel

/**
 * Switches between the chat session and the list of all conversations with a CardLayout, like the
 * edit session's transitional component.
 */
class ChatSessionTransitionalComponent(val chatSessionComponent: ChatSessionComponent) : JPanel() {
    private val cardLayout = CardLayout()

    private val chatSessionScrollablePanel = JBScrollPane(chatSessionComponent).apply {
        isOpaque = false
        viewport.isOpaque = false
        // The session component scrolls its messages itself.
        verticalScrollBarPolicy = JBScrollPane.VERTICAL_SCROLLBAR_NEVER
    }

    private val allConversationsPanel = JPanel(BorderLayout())

    init {
        layout = cardLayout
        add(chatSessionScrollablePanel, CHAT_SESSION)
        add(allConversationsPanel, ALL_CONVERSATIONS)
        cardLayout.show(this, CHAT_SESSION)
    }

    fun setChatSession() {
        cardLayout.show(this, CHAT_SESSION)
        // Every switch back to the session card also moves focus to the input panel.
        chatSessionComponent.focusInputPanel()
    }

    /**
     * Shows every stored conversation, read anew on each call, under a toolbar whose Back button
     * returns to the session.
     */
    fun setAllConversations() {
        val controller = chatSessionComponent.controller
        val back = ActionButtonWithText(BackToCurrentSessionAction(controller), null, "ChatSessionToolBar", JBUI.emptySize())
        allConversationsPanel.removeAll()
        allConversationsPanel.add(ChatSessionToolBarComponent(back), BorderLayout.NORTH)
        allConversationsPanel.add(
            JBScrollPane(AllConversationComponent(controller)).apply {
                isOpaque = false
                viewport.isOpaque = false
                border = Style.Borders.chatMessageScrollPaneBorder
            },
            BorderLayout.CENTER,
        )
        allConversationsPanel.revalidate()
        cardLayout.show(this, ALL_CONVERSATIONS)
    }

    private companion object {
        const val CHAT_SESSION = "CHAT_SESSION"
        const val ALL_CONVERSATIONS = "ALL_CONVERSATIONS"
    }
}
