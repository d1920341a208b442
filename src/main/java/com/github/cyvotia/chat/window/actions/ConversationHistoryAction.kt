/*
 * Opens a popup listing chat sessions, placed under the toolbar of the given component. Each click
 * builds a new ChatSessionPopupComponent with four callbacks that all close the popup. The popup
 * is stored in a field so those callbacks can reach it, and is then shown in screen coordinates.
 */
package com.github.cyvotia.chat.window.actions

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.chat.session.ChatSessionController
import com.github.cyvotia.chat.session.component.ChatSessionPopupComponent
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import java.awt.Component
import java.awt.Dimension
import java.awt.Point

class ConversationHistoryAction(
    val chatSessionController: ChatSessionController,
    val component: Component,
    private val log: Logger = GitHubLogger(ConversationHistoryAction::class.java)
) : AnAction(
    CopilotBundle.get("copilot.chat.session.action.conversation.history"),
    CopilotBundle.get("copilot.chat.session.action.conversation.history.description"),
    CopilotIcons.History
) {
    /**
     * Inset in pixels on each side: a 400 px wide component gives a popup with a minimum width of
     * 368 that starts 16 px right of its left edge.
     */
    private val horizontalMargin = 16
    /**
     * Assigned before the popup is shown; the callbacks read it when they run, so they cancel
     * whichever popup was created last.
     */
    private var popup: JBPopup? = null
    override fun getActionUpdateThread(): ActionUpdateThread {
        return ActionUpdateThread.EDT
    }

    override fun actionPerformed(event: AnActionEvent) {
        log.trace("Opening chat session history popup where the current session is ${chatSessionController.session.name.value}.")
        val panel = ChatSessionPopupComponent(
            event.project,
            chatSessionController,
            {
                popup?.cancel()
            },
            {
                popup?.cancel()
            },
            {
                popup?.cancel()
            },
            {
                popup?.cancel()
            }
        )
        popup = JBPopupFactory.getInstance()
            .createComponentPopupBuilder(panel, null)
            .setFocusable(true)
            .setRequestFocus(true)
            .setCancelKeyEnabled(true)
            .setMinSize(Dimension(component.width - horizontalMargin * 2, 0))
            .createPopup()
        popup!!.showInScreenCoordinates(
            component,
            Point(
                component.locationOnScreen.x + horizontalMargin, // Don't stick to the window border
                component.locationOnScreen.y + 28 // Below the toolbar
            )
        )
    }
}
