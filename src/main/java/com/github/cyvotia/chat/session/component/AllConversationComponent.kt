/*
 * Shows every chat session as a scrollable single-column list of ChatSessionOption rows, sorted by
 * most recent modification. Clicking a row asks the load-request listener to open that session.
 * Right-clicking offers rename and delete options. optionList and sessionList are parallel lists
 * that share indices with currentlyFocusedIndex, which the arrow-style navigation methods move
 * with wrap-around. Deleting a session calls the private remove, which drops the row from both
 * lists and repairs the focus index.
 */
package com.github.cyvotia.chat.session.component

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.chat.session.ChatSession
import com.github.cyvotia.chat.session.ChatSessionController
import com.github.cyvotia.chat.session.component.context.menu.DeleteConversationOption
import com.github.cyvotia.chat.session.component.context.menu.RenameConversationOption
import com.github.cyvotia.chat.session.listener.ChatSessionLoadRequestListener
import com.github.cyvotia.chat.utils.timeAgo
import com.github.cyvotia.style.Style
import com.intellij.util.ui.JBUI
import java.awt.Component
import java.awt.Dimension
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Rectangle
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.Scrollable

class AllConversationComponent(
    private val sessionController: ChatSessionController
) : JPanel(), Scrollable {
    /**
     * optionList must keep the same length and order as sessionList, because remove finds an index
     * in sessionList and applies it to optionList.
     */
    private val optionList = mutableListOf<ChatSessionOption>()
    private val sessionList = mutableListOf<ChatSession>()
    /**
     * This is the next free GridBag row. It only grows, so removed rows leave unused gridy values
     * behind, which GridBagLayout tolerates.
     */
    private var currentGridY = 0
    /**
     * This index points into optionList. It stays 0 when the controller's session is not in the
     * list.
     */
    private var currentlyFocusedIndex = 0

    init {
        layout = GridBagLayout()

        // Sorting is descending by modifiedAt, so the newest session gets row 0.
        sessionController.chatSessionManager.getChatSessions().sortedByDescending { it.modifiedAt }
            .forEach { session ->
                val sessionOption = ChatSessionOption(
                    icon = CopilotIcons.Thread,
                    text = session.name.value,
                    secondaryText = session.modifiedAt.timeAgo(),
                    onClick = {
                        ChatSessionLoadRequestListener.onSessionLoadRequest(
                            sessionController.chatSessionManager.project,
                            session
                        )
                    }
                )
                JPopupMenu().apply {
                    add(
                        RenameConversationOption(
                            session,
                            sessionOption,
                        )
                    )
                    add(
                        DeleteConversationOption(
                            sessionController.chatSessionManager.project,
                            session,
                        ).apply {
                            // Drops the deleted session's entry from this list once the dialog is done
                            postDialogActions.add {
                                this@AllConversationComponent.remove(session)
                            }
                        }
                    )
                    sessionOption.contextMenu = this
                }
                // The current session is marked as selected and gets the hover color as its
                // resting background. Its index is taken before the row is appended, so it equals
                // the row's position.
                if (sessionController.session.id == session.id) {
                    sessionOption.isSelected = true
                    sessionOption.backgroundColor = JBUI.CurrentTheme.List.Hover.background(true)
                    currentlyFocusedIndex = optionList.size
                }
                optionList.add(sessionOption)
                sessionList.add(session)
                add(sessionOption)
            }

        border = Style.Borders.allConversationComponentBorder
        // getOrNull leaves an empty list without any focused row.
        optionList.getOrNull(currentlyFocusedIndex)?.let { currentlyFocusedOption ->
            currentlyFocusedOption.applyKeyboardFocus()
        }
    }

    // Keyboard navigation
    fun navigateUp() {
        if (optionList.isEmpty()) return

        optionList[currentlyFocusedIndex].removeKeyboardFocus()
        // The index wraps around. With 3 rows and focus on 0, moving up lands on 2.
        currentlyFocusedIndex = if (currentlyFocusedIndex == 0) optionList.size - 1 else currentlyFocusedIndex - 1
        optionList[currentlyFocusedIndex].applyKeyboardFocus()

        scrollToVisible(optionList[currentlyFocusedIndex])
    }

    fun navigateDown() {
        if (optionList.isEmpty()) return

        optionList[currentlyFocusedIndex].removeKeyboardFocus()
        // The index wraps around. With 3 rows and focus on 2, moving down lands on 0.
        currentlyFocusedIndex = if (currentlyFocusedIndex == optionList.size - 1) 0 else currentlyFocusedIndex + 1
        optionList[currentlyFocusedIndex].applyKeyboardFocus()

        scrollToVisible(optionList[currentlyFocusedIndex])
    }

    fun selectCurrent() {
        if (optionList.isNotEmpty()) {
            // This triggers the same callback as a mouse click on the focused row.
            optionList[currentlyFocusedIndex].onClick()
        }
    }

    private fun scrollToVisible(component: Component) {
        val bounds = component.bounds
        // The row's bounds are already in this panel's coordinates, which is what
        // scrollRectToVisible expects.
        scrollRectToVisible(bounds)
    }

    /**
     * Rows are matched by session id. The row belonging to the session is removed from the list
     * and from keyboard navigation.
     */
    private fun remove(chatSession: ChatSession) {
        // A missing id yields -1, and getOrNull(-1) is null, so the call does nothing.
        val index = sessionList.indexOfFirst { it.id == chatSession.id }
        optionList.getOrNull(index)?.let { component ->
            remove(component)
            optionList.removeAt(index)
            sessionList.removeAt(index)
            // Example: with rows 0 to 3 and focus on 3, removing row 1 shifts focus to 2, the same
            // row. Removing the focused row 3 clamps focus to 2 and highlights that new row.
            val wasFocused = currentlyFocusedIndex == index
            if (currentlyFocusedIndex > index) currentlyFocusedIndex--
            if (currentlyFocusedIndex >= optionList.size) currentlyFocusedIndex = maxOf(optionList.size - 1, 0)
            if (wasFocused) optionList.getOrNull(currentlyFocusedIndex)?.applyKeyboardFocus()
            revalidate()
            repaint()
        }
    }

    /**
     * The list stretches to the viewport's width and scrolls vertically. It moves 10 px per unit
     * step and 100 px per block step.
     */
    override fun getPreferredScrollableViewportSize(): Dimension = preferredSize
    override fun getScrollableTracksViewportWidth(): Boolean = true
    override fun getScrollableTracksViewportHeight(): Boolean = false
    override fun getScrollableUnitIncrement(visibleRect: Rectangle?, orientation: Int, direction: Int): Int = 10
    override fun getScrollableBlockIncrement(visibleRect: Rectangle?, orientation: Int, direction: Int): Int = 100

    /**
     * Every added component goes into column 0 on its own new row and fills the width
     * horizontally.
     */
    override fun add(component: Component): Component {
        val c = GridBagConstraints().apply {
            fill = GridBagConstraints.HORIZONTAL
            weightx = 1.0
            gridwidth = 1
            gridx = 0
            gridy = currentGridY
        }
        currentGridY += 1
        super.add(component, c)
        return component
    }

    /**
     * Override [remove] to suppress any exception thrown while removing a [Component].
     */
    override fun remove(comp: Component?) {
        try {
            super.remove(comp)
        } catch (e: Exception) {
            // ignored
        }
    }
}
