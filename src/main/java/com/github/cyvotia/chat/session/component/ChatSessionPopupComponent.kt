/*
 * Builds a popup panel from the session manager's most recent sessions, newest change first,
 * followed by a fixed "view all" row. Every row is a ChatSessionOption that is added both to the
 * layout and to optionList. focusedIndex points into that list and tracks the keyboard highlight.
 * The up and down arrows move the highlight with wrap-around, and Enter runs the highlighted row's
 * click action. The key listener sits on this panel, which is made focusable, so keys reach it
 * only while the panel holds the focus. Each session row also carries a rename and delete menu
 * whose callbacks run after their dialogs.
 */
package com.github.cyvotia.chat.session.component

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.chat.session.ChatSessionController
import com.github.cyvotia.chat.session.component.context.menu.DeleteConversationOption
import com.github.cyvotia.chat.session.component.context.menu.RenameConversationOption
import com.github.cyvotia.chat.session.listener.ChatSessionLoadRequestListener
import com.github.cyvotia.chat.utils.timeAgo
import com.github.cyvotia.style.Style
import com.intellij.openapi.project.Project
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import javax.swing.BoxLayout
import javax.swing.JPanel
import javax.swing.JPopupMenu

/**
 * The conversation-history popup of the legacy chat: the most recent sessions (the current one
 * selected), then a row that opens the list of all conversations. Each callback runs after its
 * action, so the caller can close the popup.
 */
class ChatSessionPopupComponent(
    private val project: Project?,
    private val chatSessionController: ChatSessionController,
    private val onSessionLoaded: () -> Unit = {},
    private val onSessionRenamed: () -> Unit = {},
    private val onSessionDeleted: () -> Unit = {},
    private val onViewAll: () -> Unit = {},
) : JPanel(BorderLayout()) {
    // Rows in display order. The view-all row is always added last, so its index equals the number
    // of session rows.
    private val optionList = mutableListOf<ChatSessionOption>()
    // Index of the highlighted row. It stays 0 (the first session, or view-all when there are no
    // sessions) unless the current session is among the listed ones.
    private var focusedIndex = 0

    init {
        isFocusable = true
        border = Style.Borders.allConversationComponentBorder
        val listPanel = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            isOpaque = false
        }
        val currentSessionId = chatSessionController.session.id
        // Without a project given, loading and deleting use the session manager's project.
        val sessionProject = project ?: chatSessionController.chatSessionManager.project

        // Asks for at most RECENT_SESSIONS_LIMIT sessions and sorts them here, newest modifiedAt
        // first.
        chatSessionController.chatSessionManager.getChatSessions(RECENT_SESSIONS_LIMIT)
            .sortedByDescending { it.modifiedAt }
            .forEach { session ->
                val option = ChatSessionOption(
                    icon = CopilotIcons.Thread,
                    text = session.name.value,
                    secondaryText = session.modifiedAt.timeAgo(),
                    onClick = {
                        ChatSessionLoadRequestListener.onSessionLoadRequest(sessionProject, session)
                        onSessionLoaded()
                    },
                )
                option.contextMenu = JPopupMenu().apply {
                    add(RenameConversationOption(session, option).apply { postDialogActions.add(onSessionRenamed) })
                    add(DeleteConversationOption(sessionProject, session).apply { postDialogActions.add(onSessionDeleted) })
                }
                if (session.id == currentSessionId) {
                    option.isSelected = true
                    option.backgroundColor = JBUI.CurrentTheme.List.Hover.background(true)
                    // Taken before the add below, so optionList.size is this row's own index.
                    focusedIndex = optionList.size
                }
                optionList.add(option)
                listPanel.add(option)
            }

        val viewAll = ChatSessionOption(
            icon = CopilotIcons.History,
            text = CopilotBundle.get("copilot.chat.session.action.view.all"),
            onClick = {
                chatSessionController.component.setAllConversations()
                onViewAll()
            },
        )
        optionList.add(viewAll)
        listPanel.add(viewAll)
        // Highlights the current session's row, or the first row when the current session is not
        // among the recent ones.
        optionList.getOrNull(focusedIndex)?.applyKeyboardFocus()

        addKeyListener(object : KeyAdapter() {
            override fun keyPressed(event: KeyEvent) {
                when (event.keyCode) {
                    KeyEvent.VK_UP -> moveFocus(-1)
                    KeyEvent.VK_DOWN -> moveFocus(1)
                    // Enter runs the same callback as a click on the highlighted row.
                    KeyEvent.VK_ENTER -> optionList.getOrNull(focusedIndex)?.onClick?.invoke()
                }
            }
        })
        add(listPanel, BorderLayout.CENTER)
    }

    private fun moveFocus(delta: Int) {
        if (optionList.isEmpty()) return
        optionList[focusedIndex].removeKeyboardFocus()
        // Adding the size before the modulo keeps the result from going negative. With 4 rows,
        // moving up from 0 gives (0 - 1 + 4) % 4 = 3, the last row.
        focusedIndex = (focusedIndex + delta + optionList.size) % optionList.size
        optionList[focusedIndex].applyKeyboardFocus()
    }

    private companion object {
        const val RECENT_SESSIONS_LIMIT = 5
    }
}
