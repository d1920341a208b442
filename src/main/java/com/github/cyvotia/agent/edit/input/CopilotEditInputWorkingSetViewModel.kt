package com.github.cyvotia.agent.edit.input

import com.github.cyvotia.agent.ui.AbstractCopilotWorkingSetViewModel
import com.github.cyvotia.diff.DiffEventListener
import com.github.cyvotia.diff.DiffMode
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * View model for the edit input working set panel.
 * This class extends AbstractCopilotWorkingSetViewModel to provide UI-specific functionality.
 */
class CopilotEditInputWorkingSetViewModel(project: Project) : AbstractCopilotWorkingSetViewModel(project) {
    /**
     * shouldAddItem refuses new files once itemsCount reaches this; existing items are kept.
     */
    val maxItemsCount: Int = 10 // Maximum number of items allowed in the working set

    init {
        // Subscribe to diff events to update item status
        project.messageBus.connect().subscribe(DiffEventListener.TOPIC, object : DiffEventListener {
            override fun onChangesAccepted(file: VirtualFile) {
                resolveItemUpdates(file)
            }

            override fun onChangesDiscarded(file: VirtualFile) {
                resolveItemUpdates(file)
            }

            // A file may have diffs in both services. Its item resolves only when neither has one
            // pending.
            override fun onDiffCompleted(file: VirtualFile) {
                // Once no diffs for the file are pending, resolve the item's updates
                // Check both inline and built-in diff services
                if (!diffService.hasPendingDiff(file) && !builtInDiffService.hasPendingDiff(file)) {
                    resolveItemUpdates(file)
                }
            }
        })
    }

    override fun shouldAddItem(file: VirtualFile): Boolean {
        return this.itemsCount < this.maxItemsCount
    }

    override fun showDiff(file: VirtualFile, forceNewDiffView: Boolean) {
        // Files not in the working set, or with no content, are ignored.
        val item = this.items.firstOrNull { it.file == file } ?: return
        val parsed = item.content ?: return

        when (settings.diffMode) {
            DiffMode.BUILT_IN -> builtInDiffService.showDiff(file, parsed, forceNewDiffView = forceNewDiffView)
            DiffMode.INLINE -> diffService.showDiff(file, parsed, forceNewDiffView = forceNewDiffView)
        }
        // Auto-approval is scheduled only after a diff has been shown.
        scheduleAutoApproval(file)
    }

    override fun acceptChanges(file: VirtualFile) {
        // Routes by the current diffMode, not by whichever service showed the diff.
        when (settings.diffMode) {
            DiffMode.BUILT_IN -> builtInDiffService.acceptChanges(file)
            DiffMode.INLINE -> diffService.acceptChanges(file)
        }
    }

    override fun discardChanges(file: VirtualFile) {
        when (settings.diffMode) {
            DiffMode.BUILT_IN -> builtInDiffService.discardChanges(file)
            DiffMode.INLINE -> diffService.discardChanges(file)
        }
    }
}
