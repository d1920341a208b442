/*
 * Shows a small floating, initially hidden panel of action buttons over a code block, which
 * appears while the pointer is over it and hides when the pointer or keyboard focus leaves. The
 * buttons sit in `buttonPanel`, and one shared mouse listener on that panel and on every button
 * toggles visibility. An action group with the copy and insert-at-caret actions is registered in
 * `ActionManager` under `actionGroupId` when the panel is built and again on each `addNotify`.
 * `removeNotify` unregisters it only while the id still maps to this panel's group.
 */
package com.github.cyvotia.agent.message.codeblock

import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.component.RoundLineBorder
import com.github.cyvotia.ui.component.actionButton
import com.github.cyvotia.ui.component.inAllChildren
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.impl.ActionButton
import java.awt.FlowLayout
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.event.FocusAdapter
import java.awt.event.FocusEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.util.UUID
import javax.swing.BorderFactory
import javax.swing.JPanel

/**
 * The default id is a fresh random UUID, so each panel gets its own registration unless callers
 * pass a shared id; then the most recent registration wins.
 */
class CodeBlockControlPanel(val actionGroupId: String = UUID.randomUUID().toString()) : JPanel(GridBagLayout()) {

    private val copyAction = CopyCodeBlockAction()
    private val copyActionButton = actionButton(copyAction)
    private val insertCodeBlockAtCaretAction = InsertCodeBlockAtCaretAction()
    private val insertCodeBlockAtCaretActionButton = actionButton(insertCodeBlockAtCaretAction)

    /**
     * Placeholder action that does nothing when performed.
     */
    private val insertIntoTerminalAction = emptyAction()
    private val insertIntoTerminalActionButton = actionButton(insertIntoTerminalAction)

    /**
     * This is the group registered under `actionGroupId`; it holds only the copy and
     * insert-at-caret actions.
     */
    private val actionGroup = DefaultActionGroup(copyAction, insertCodeBlockAtCaretAction)

    internal val buttonPanel = JPanel(FlowLayout(FlowLayout.RIGHT, 0, 0))

    /**
     * Moving from the panel onto a child fires an exit on the panel and then an enter on the
     * child, so visibility ends up true while the pointer stays anywhere inside.
     */
    private val mouseListener = object : MouseAdapter() {
        override fun mouseExited(e: MouseEvent?) {
            isVisible = false
            super.mouseExited(e)
        }

        override fun mouseEntered(e: MouseEvent?) {
            isVisible = true
            super.mouseEntered(e)
        }
    }

    init {
        isOpaque = false
        isEnabled = false
        isVisible = false
        border = RoundLineBorder(Style.Colors.CodeBlock.ControlPanel.backGround, 5, true, 5)
        buttonPanel.apply {
            background = Style.Colors.CodeBlock.ControlPanel.backGround
            copyActionButton.border = BorderFactory.createEmptyBorder(0, 0, 0, 4)
            add(copyActionButton)
            insertCodeBlockAtCaretActionButton.border = BorderFactory.createEmptyBorder(0, 0, 0, 4)
            add(insertCodeBlockAtCaretActionButton)
            addMouseListener(mouseListener)
            // Buttons added later through `addButton` get the listener there, not here.
            inAllChildren { child -> child.addMouseListener(mouseListener) }
        }
        val constraints = GridBagConstraints().apply {
            gridx = 0
            gridy = 0
            fill = GridBagConstraints.BOTH
            anchor = GridBagConstraints.NORTHEAST
        }
        add(buttonPanel, constraints)
        // Caps the size at the preferred size of the two initial buttons; buttons added later do
        // not raise this cap.
        maximumSize = preferredSize

        ActionManager.getInstance().replaceAction(
            actionGroupId,
            actionGroup,
        )

        // Hide the panel once focus leaves the buttons via the last one
        val lastButton = buttonPanel.getComponent(buttonPanel.componentCount - 1)
        lastButton.addFocusListener(object : FocusAdapter() {
            override fun focusLost(e: FocusEvent?) {
                val components = buttonPanel.components
                // `oppositeComponent` is null when focus leaves the window, and `contains(null)`
                // is false, so the panel hides in that case too.
                if (!components.contains(e?.oppositeComponent)) {
                    isVisible = false
                }
                super.focusLost(e)
            }
        })
    }

    private fun emptyAction() = object : AnAction() {
        override fun actionPerformed(e: AnActionEvent) {
        }

        override fun getActionUpdateThread(): ActionUpdateThread {
            return ActionUpdateThread.EDT
        }
    }

    /**
     * Index 0 puts new buttons to the left of the built-in ones; the listener keeps the panel
     * shown while this button is hovered.
     */
    fun addButton(button: ActionButton) {
        button.addMouseListener(mouseListener)
        buttonPanel.add(button, 0)
    }

    override fun addNotify() {
        super.addNotify()
        // Re-registering on every attach lets a re-added panel reclaim its id, even if another
        // panel using the same id replaced the group meanwhile.
        ActionManager.getInstance().replaceAction(actionGroupId, actionGroup)
    }

    override fun removeNotify() {
        val actionManager = ActionManager.getInstance()
        // The identity check stops this panel from removing a group that another panel registered
        // under the same id.
        if (actionManager.getAction(actionGroupId) === actionGroup) {
            actionManager.unregisterAction(actionGroupId)
        }
        super.removeNotify()
    }

}
