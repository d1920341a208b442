/*
 * Tracks proposed file edits from the agent and sends show, accept and discard requests to the
 * inline or built-in diff service picked by settings.diffMode. A listener on the project message
 * bus drops a file's item when its changes are accepted or discarded. It also drops the item when
 * a diff completes and neither service still has a diff pending for that file.
 */
package com.github.cyvotia.agent.input

import com.github.cyvotia.agent.ui.AbstractCopilotWorkingSetViewModel
import com.github.cyvotia.diff.DiffEventListener
import com.github.cyvotia.diff.DiffMode
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class CopilotAgentInputWorkingSetViewModel(
    project: Project
) : AbstractCopilotWorkingSetViewModel(project) {

    init {
        // All three handlers resolve the file's item updates before removing the item, in the same
        // order.
        project.messageBus.connect().subscribe(DiffEventListener.TOPIC, object : DiffEventListener {
            override fun onChangesAccepted(file: VirtualFile) {
                resolveItemUpdates(file)
                removeItem(file)
            }

            override fun onChangesDiscarded(file: VirtualFile) {
                resolveItemUpdates(file)
                removeItem(file)
            }

            override fun onDiffCompleted(file: VirtualFile) {
                // A completed diff clears the item only when both services report nothing pending;
                // e.g. a finished inline diff leaves the item while a built-in diff for that file
                // is still open.
                if (!diffService.hasPendingDiff(file) && !builtInDiffService.hasPendingDiff(file)) {
                    resolveItemUpdates(file)
                    removeItem(file)
                }
            }
        })
    }

    public override fun showDiff(file: VirtualFile, forceNewDiffView: Boolean) {
        // Returns without opening a diff if the file has no item or the item carries no content to
        // compare.
        val item = items.firstOrNull { it.file == file } ?: return
        val newContent = item.content ?: return

        when (settings.diffMode) {
            DiffMode.BUILT_IN -> builtInDiffService.showDiff(file, newContent, forceNewDiffView = forceNewDiffView)
            DiffMode.INLINE -> diffService.showDiff(file, newContent, forceNewDiffView = forceNewDiffView)
        }

        // Schedule auto-approval
        scheduleAutoApproval(file)
    }

    public override fun acceptChanges(file: VirtualFile) {
        // This reads diffMode again instead of remembering the service that showed the diff, so it
        // reaches that service only while the setting is unchanged.
        when (settings.diffMode) {
            DiffMode.BUILT_IN -> builtInDiffService.acceptChanges(file)
            DiffMode.INLINE -> diffService.acceptChanges(file)
        }
    }

    public override fun discardChanges(file: VirtualFile) {
        when (settings.diffMode) {
            DiffMode.BUILT_IN -> builtInDiffService.discardChanges(file)
            DiffMode.INLINE -> diffService.discardChanges(file)
        }
    }
}
