/*
 * Undoes a restore through the edit session controller and owns a 24x24 ActionButton that panels
 * can embed directly. The button's visibility and enabled state follow hasDeletedTurns. That state
 * is refreshed on each update call and right after the undo runs, so the button disappears once
 * nothing is left to bring back.
 */
package com.github.cyvotia.agent.edit.message

import com.github.cyvotia.agent.edit.session.EditSessionController
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.project.DumbAwareAction
import java.awt.Dimension

class UndoRestoreAction(private val editSessionController: EditSessionController) :
    DumbAwareAction(
        "Undo Restore",
        "Undo the restore action and bring back deleted messages",
        AllIcons.Actions.Redo
    ) {
    
    // Presentation for the dedicated action button
    private val buttonPresentation = Presentation().apply {
        text = "Undo Restore"
        description = "Undo the restore action"
        icon = AllIcons.Actions.Redo
    }
    
    /**
     * The button uses its own Presentation rather than the one passed to update, so its state
     * changes only through updateButtonState.
     */
    private val actionButton: ActionButton = ActionButton(
        this,
        buttonPresentation,
        "Undo Restore",
        Dimension(24, 24)
    )
    
    /**
     * Update must run on the EDT because updateButtonState changes Swing component properties.
     */
    override fun getActionUpdateThread() = ActionUpdateThread.EDT
    
    override fun actionPerformed(e: AnActionEvent) {
        editSessionController.undoRestore()
        updateButtonState()
    }
    
    override fun update(e: AnActionEvent) {
        updateButtonState()
        super.update(e)
    }
    
    /**
     * Updates the visibility and state of the button.
     */
    fun updateButtonState() {
        val hasDeletedTurns = editSessionController.hasDeletedTurns()
        actionButton.isVisible = hasDeletedTurns
        actionButton.isEnabled = hasDeletedTurns
    }
    
    /**
     * Gets the UI button component for adding to panels.
     */
    fun getButton(): ActionButton = actionButton
}
