package com.github.cyvotia.agent.session.component

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.agent.session.SessionHistoryRecord
import com.github.cyvotia.chat.session.component.dialog.DeleteDialog
import com.github.cyvotia.chat.session.component.dialog.RenameDialog
import com.github.cyvotia.chat.utils.timeAgo
import com.github.cyvotia.style.Style
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import javax.swing.BoxLayout
import javax.swing.JMenuItem
import javax.swing.JPanel
import javax.swing.JPopupMenu

/**
 * The recent-sessions popup: one row per recent session (the current one selected and focused),
 * followed by a "view all" row. Every action is reported to the registered listeners in order.
 */
class SessionHistoryPopupComponent(
    currentSession: SessionHistoryRecord,
    recentSessions: List<SessionHistoryRecord>,
) : JPanel(BorderLayout()) {
    private val eventListeners = mutableListOf<SessionHistoryPopupEventListener>()
    private val optionList = mutableListOf<SessionOption>()
    private var focusedIndex = 0
    private val listPanel = JPanel().apply {
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        isOpaque = false
    }

    init {
        isFocusable = true
        border = Style.Borders.allConversationComponentBorder

        recentSessions.forEach { session ->
            val isCurrentSession = currentSession.id == session.id
            val option = SessionOption(
                icon = CopilotIcons.Thread,
                label = session.name,
                showArrow = isCurrentSession,
                modifiedTimeAgo = session.modifiedAt.timeAgo(),
                onClick = { eventListeners.toList().forEach { it.onActivate(session.id) } },
            )
            option.contextMenu = createContextMenu(session, option)
            if (isCurrentSession) {
                option.isSelected = true
                option.backgroundColor = JBUI.CurrentTheme.List.Selection.background(true)
                focusedIndex = optionList.size
            }
            optionList.add(option)
            listPanel.add(option)
        }

        val viewAll = SessionOption(
            icon = CopilotIcons.History,
            label = CopilotBundle.get("copilot.chat.session.action.view.all"),
            onClick = { eventListeners.toList().forEach { it.onViewAll() } },
        )
        optionList.add(viewAll)
        listPanel.add(viewAll)

        optionList.forEach { option ->
            option.setOnMouseEnter { hovered ->
                optionList.getOrNull(focusedIndex)?.removeKeyboardFocus()
                focusedIndex = optionList.indexOf(hovered)
            }
        }
        optionList.getOrNull(focusedIndex)?.applyKeyboardFocus()

        addKeyListener(object : KeyAdapter() {
            override fun keyPressed(event: KeyEvent) {
                when (event.keyCode) {
                    KeyEvent.VK_UP -> moveFocus(-1)
                    KeyEvent.VK_DOWN -> moveFocus(1)
                    KeyEvent.VK_ENTER -> optionList.getOrNull(focusedIndex)?.onClick?.invoke()
                }
            }
        })
        add(listPanel, BorderLayout.CENTER)
    }

    fun addEventListener(listener: SessionHistoryPopupEventListener) {
        eventListeners.add(listener)
    }

    private fun moveFocus(delta: Int) {
        if (optionList.isEmpty()) return
        optionList[focusedIndex].removeKeyboardFocus()
        focusedIndex = (focusedIndex + delta + optionList.size) % optionList.size
        optionList[focusedIndex].applyKeyboardFocus()
    }

    private fun createContextMenu(session: SessionHistoryRecord, option: SessionOption): JPopupMenu {
        val popupMenu = JPopupMenu()
        popupMenu.add(JMenuItem(CopilotBundle.get("copilot.chat.session.action.rename.conversation"), CopilotIcons.Edit).apply {
            addActionListener {
                val dialog = RenameDialog(session.name)
                if (dialog.showAndGet()) {
                    val newName = dialog.textField.text
                    option.textComponent.text = newName
                    option.revalidate()
                    option.repaint()
                    eventListeners.toList().forEach { it.onRename(session.id, newName) }
                }
            }
        })
        popupMenu.add(JMenuItem(CopilotBundle.get("copilot.chat.session.action.delete.conversation"), CopilotIcons.Delete).apply {
            addActionListener {
                if (DeleteDialog(session.name).showAndGet()) {
                    eventListeners.toList().forEach { it.onDelete(session.id) }
                    optionList.remove(option)
                    listPanel.remove(option)
                    listPanel.revalidate()
                    listPanel.repaint()
                }
            }
        })
        return popupMenu
    }
}
