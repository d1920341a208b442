/*
 * IDE action bound to one file and one diff service. Running it asks the service to accept that
 * file's pending changes. It is enabled only while the file is still valid and the service reports
 * a pending diff for it.
 */
package com.github.cyvotia.diff.actions

import com.github.cyvotia.diff.BuiltInDiffService
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.vfs.VirtualFile

/**
 * Action to accept all changes in a file.
 */
class AcceptAllChangesAction(
    private val file: VirtualFile,
    private val diffService: BuiltInDiffService,
) : AnAction("Accept All", "Accept all Copilot suggested changes", AllIcons.Actions.Checked) {
    override fun actionPerformed(e: AnActionEvent) {
        diffService.acceptChanges(file)
    }

    override fun update(e: AnActionEvent) {
        // Both checks run again each time the platform refreshes the action, so the button turns
        // off once the diff is accepted or the file goes away.
        e.presentation.isEnabled = file.isValid && diffService.hasPendingDiff(file)
    }

    /**
     * Update runs on the event dispatch thread.
     */
    override fun getActionUpdateThread() = ActionUpdateThread.EDT
}
