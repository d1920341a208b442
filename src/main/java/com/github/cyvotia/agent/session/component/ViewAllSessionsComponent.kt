/*
 * Builds a panel listing all sessions: a toolbar on top holds a Back button plus any extra
 * actions, and a scroll pane below holds an AllConversationComponent. The Back button and the
 * Escape key both call the caller's backward callback. Up, Down and Enter are passed to the list
 * component to move through and choose entries. Listeners given to addEventListener go straight
 * into that component's own listener list, so they receive its events.
 */
package com.github.cyvotia.agent.session.component

import com.github.cyvotia.agent.session.SessionHistoryRecord
import com.github.cyvotia.chat.session.component.ChatSessionToolBarComponent
import com.github.cyvotia.style.Style
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.impl.ActionButtonWithText
import com.intellij.openapi.project.DumbAware
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import javax.swing.JPanel

class ViewAllSessionsComponent(
    currentSession: SessionHistoryRecord,
    allSessions: List<SessionHistoryRecord>,
    backward: () -> Unit,
    vararg actions: AnAction,
) : JPanel(BorderLayout()) {
    private val allConversationComponent: AllConversationComponent

    init {
        // Lets the panel take keyboard focus, because the key listener below receives no events
        // without it.
        isFocusable = true

        val backwardAction = object : AnAction("Back", "Back to current session", AllIcons.Actions.Back), DumbAware {
            override fun getActionUpdateThread(): ActionUpdateThread {
                return ActionUpdateThread.EDT
            }

            override fun actionPerformed(e: AnActionEvent) {
                backward()
            }
        }

        val button = ActionButtonWithText(backwardAction, null, "ChatSessionToolBar", JBUI.emptySize())
        val rootToolBar = ChatSessionToolBarComponent(button, *actions)
        add(rootToolBar, BorderLayout.NORTH)

        allConversationComponent = AllConversationComponent(currentSession, allSessions)
        val scrollPane = JBScrollPane(allConversationComponent).apply {
            // The scroll pane and its viewport are both made transparent so the panel's background
            // shows through.
            isOpaque = false
            viewport.isOpaque = false
            border = Style.Borders.chatMessageScrollPaneBorder
        }

        // Swing sends key events to the component that has focus, so these keys work only while
        // this panel itself is focused, not while a child is.
        addKeyListener(object : KeyAdapter() {
            override fun keyPressed(event: KeyEvent) {
                when (event.keyCode) {
                    KeyEvent.VK_UP -> allConversationComponent.navigateUp()
                    KeyEvent.VK_DOWN -> allConversationComponent.navigateDown()
                    KeyEvent.VK_ENTER -> allConversationComponent.selectCurrent()
                    KeyEvent.VK_ESCAPE -> backward()
                }
            }
        })
        add(scrollPane, BorderLayout.CENTER)
    }

    fun addEventListener(listener: AllSessionHistoryEventListener) {
        allConversationComponent.eventListeners.add(listener)
    }
}
