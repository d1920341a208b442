/*
 * Shows each saved session as a row in a vertical list, with the current session selected and
 * given the first keyboard highlight. Arrow navigation and mouse hover move one shared, wrapping
 * focus index over optionList. Each row's context menu renames or deletes its session after a
 * dialog and reports the change to the registered AllSessionHistoryEventListener objects, which
 * also receive onActivate when a row is clicked or selected. Scrollable is implemented so the list
 * stretches to the viewport width and scrolls vertically.
 */
package com.github.cyvotia.agent.session.component

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.agent.session.SessionHistoryRecord
import com.github.cyvotia.chat.session.ChatSession
import com.github.cyvotia.chat.session.component.ChatSessionOption
import com.github.cyvotia.chat.session.component.dialog.DeleteDialog
import com.github.cyvotia.chat.session.component.dialog.RenameDialog
import com.github.cyvotia.chat.utils.timeAgo
import com.github.cyvotia.style.Style
import com.intellij.util.ui.JBUI
import java.awt.Component
import java.awt.Dimension
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Rectangle
import javax.swing.JMenuItem
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.Scrollable

class AllConversationComponent(
    currentSession: SessionHistoryRecord,
    allSessions: List<SessionHistoryRecord>
) : JPanel(), Scrollable {
    /**
     * Next free grid row; it only grows, so each added row goes below all earlier ones.
     */
    private var currentGridY = 0
    /**
     * Index into optionList of the highlighted row, kept in range as rows are deleted.
     */
    private var currentlyFocusedIndex: Int = 0
    private val optionList = mutableListOf<SessionOption>()
    /**
     * The row callbacks read this list when events fire, so listeners added after construction
     * still get them.
     */
    val eventListeners = mutableListOf<AllSessionHistoryEventListener>()

    init {
        layout = GridBagLayout()
        allSessions.forEach { session ->
            val isCurrentSession = currentSession.id == session.id
            // The arrow marks the current session; a click reports its id to every listener.
            val option = SessionOption(
                icon = CopilotIcons.Thread,
                label = session.name,
                showArrow = isCurrentSession,
                modifiedTimeAgo = session.modifiedAt.timeAgo(),
                onClick = {
                    eventListeners.forEach { it.onActivate(session.id) }
                }
            )
            val popupMenu = JPopupMenu()
            popupMenu.add(JMenuItem(CopilotBundle.get("copilot.chat.session.action.rename.conversation"), CopilotIcons.Edit).apply {
                addActionListener {
                    val dialog = RenameDialog(session.name)
                    if (dialog.showAndGet()) {
                        // The label changes here before listeners hear of the new name; cancelling
                        // changes nothing.
                        val newName = dialog.textField.text
                        option.textComponent.text = newName
                        option.revalidate()
                        option.repaint()

                        eventListeners.forEach { it.onRename(session.id, newName) }
                    }
                }
            })
            popupMenu.add(JMenuItem(CopilotBundle.get("copilot.chat.session.action.delete.conversation"), CopilotIcons.Delete).apply {
                addActionListener {
                    val dialog = DeleteDialog(session.name)
                    if (dialog.showAndGet()) {
                        // Listeners hear of the deletion before the row leaves this panel.
                        eventListeners.forEach { it.onDelete(session.id) }
                        val removedIndex = optionList.indexOf(option)
                        optionList.remove(option)
                        // Keeps the highlight on the same row or inside the shorter list: with
                        // three rows, focus 2 and row 0 deleted, focus becomes 1, the same row;
                        // deleting focused row 2 leaves size 2, so focus also becomes 1.
                        if (removedIndex in 0 until currentlyFocusedIndex || currentlyFocusedIndex >= optionList.size) {
                            currentlyFocusedIndex = maxOf(currentlyFocusedIndex - 1, 0)
                        }
                        this@AllConversationComponent.remove(option)

                        this@AllConversationComponent.revalidate()
                        this@AllConversationComponent.repaint()
                    }
                }
            })

            option.contextMenu = popupMenu
            if (isCurrentSession) {
                option.isSelected = true
                option.backgroundColor = JBUI.CurrentTheme.List.Selection.background(true)
                // The size before the add is this row's index; if no id matches, focus stays on
                // row 0.
                currentlyFocusedIndex = optionList.size
            }
            optionList.add(option)
            add(option)
        }

        setupMouseHandlers()

        border = Style.Borders.allConversationComponentBorder

        if (optionList.isNotEmpty()) {
            optionList[currentlyFocusedIndex].applyKeyboardFocus()
        }
    }

    /**
     * Hovering clears the keyboard highlight on all rows and moves the focus index to the hovered
     * row, so arrow keys continue from there.
     */
    private fun setupMouseHandlers() {
        optionList.forEach { option ->
            option.setOnMouseEnter { hoveredOption ->
                clearAllKeyboardFocus()
                currentlyFocusedIndex = optionList.indexOf(hoveredOption)
            }
        }
    }

    private fun clearAllKeyboardFocus() {
        optionList.forEach { option ->
            option.background = option.backgroundColor
        }
    }

    /**
     * Wraps from first to last, e.g. index 0 of four rows becomes 3, then scrolls that row into
     * view.
     */
    fun navigateUp() {
        if (optionList.isEmpty()) return
        optionList[currentlyFocusedIndex].removeKeyboardFocus()
        currentlyFocusedIndex = if (currentlyFocusedIndex == 0) {
            optionList.size - 1
        } else {
            currentlyFocusedIndex - 1
        }
        optionList[currentlyFocusedIndex].apply {
            applyKeyboardFocus()
            scrollToVisible(this)
        }
    }

    /**
     * Wraps from last to first, e.g. index 3 of four rows becomes 0.
     */
    fun navigateDown() {
        if (optionList.isEmpty()) return
        optionList[currentlyFocusedIndex].removeKeyboardFocus()
        currentlyFocusedIndex = if (currentlyFocusedIndex == optionList.size - 1) {
            0
        } else {
            currentlyFocusedIndex + 1
        }
        optionList[currentlyFocusedIndex].apply {
            applyKeyboardFocus()
            scrollToVisible(this)
        }
    }

    /**
     * Fires the highlighted row's click action, so listeners get onActivate for its session.
     */
    fun selectCurrent() {
        if (optionList.isNotEmpty()) {
            optionList[currentlyFocusedIndex].onClick()
        }
    }

    private fun scrollToVisible(component: Component) {
        scrollRectToVisible(component.bounds)
    }

    /**
     * Remove the option showing the given chat session.
     */
    private fun remove(chatSession: ChatSession) {
        components.firstOrNull { it is ChatSessionOption && it.text == chatSession.name.value }?.let {
            remove(it)
            revalidate()
            repaint()
        }
    }

    override fun getPreferredScrollableViewportSize(): Dimension {
        return preferredSize
    }

    /**
     * Rows stretch to the viewport width; height is not tracked, so the list scrolls vertically.
     */
    override fun getScrollableTracksViewportWidth(): Boolean {
        return true
    }

    override fun getScrollableTracksViewportHeight(): Boolean {
        return false
    }

    /**
     * Scrolls 10 pixels per unit and 100 per block in any direction.
     */
    override fun getScrollableUnitIncrement(visibleRect: Rectangle?, orientation: Int, direction: Int): Int {
        return 10
    }

    override fun getScrollableBlockIncrement(visibleRect: Rectangle?, orientation: Int, direction: Int): Int {
        return 100
    }

    /**
     * Each row gets its own grid row in column 0 and takes all extra width.
     */
    override fun add(component: Component): Component {
        val c = GridBagConstraints()
        c.fill = GridBagConstraints.HORIZONTAL
        c.weightx = 1.0
        c.gridwidth = 1
        c.gridx = 0
        c.gridy = currentGridY
        currentGridY++
        add(component, c)
        return component
    }

    override fun remove(comp: Component?) {
        try {
            super.remove(comp)
        } catch (_: Exception) {
        }
    }
}
