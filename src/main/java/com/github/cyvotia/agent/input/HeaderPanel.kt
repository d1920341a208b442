/*
 * Header for the input working set: a label counting changed files, plus Accept All and Discard
 * All buttons shown only while the view model has pending updates. Each button first asks for
 * confirmation unless the matching suppress setting is on, and the dialog's do-not-ask checkbox
 * writes that setting through DoNotAskOptionUtils. After confirmation, or when the warning is
 * suppressed, the button applies the bulk action through the view model and then clears its items.
 */
package com.github.cyvotia.agent.input

import com.github.cyvotia.agent.settings.CopilotAgentUserSettings
import com.github.cyvotia.agent.ui.AbstractWorkingSetHeaderPanel
import com.github.cyvotia.util.DoNotAskOptionUtils
import com.intellij.openapi.ui.MessageDialogBuilder
import com.intellij.openapi.ui.Messages

import javax.swing.JButton

class HeaderPanel(
    override val vm: CopilotAgentInputWorkingSetViewModel
) : AbstractWorkingSetHeaderPanel(vm) {

    init {
        subscribeToWorkingSetEvents()
        updateLabel()
        initializeUI()
    }

    override val acceptAllButton: JButton = JButton("Accept All").apply {
        addActionListener {
            val settings = CopilotAgentUserSettings.getInstance()

            // Once suppressAcceptAllWarning is true, which the dialog's checkbox sets through the
            // setSuppressed lambda, the click goes straight to accepting.
            if (!settings.suppressAcceptAllWarning) {
                val dontShowAgainOption = DoNotAskOptionUtils(
                    getSuppressed = { settings.suppressAcceptAllWarning },
                    setSuppressed = { settings.suppressAcceptAllWarning = it }
                )

                val confirm = MessageDialogBuilder.okCancel(
                    "Accept All Changes?",
                    "AI-generated changes may be incorrect.\nPlease review them before saving."
                )
                    .yesText("Accept All")
                    .noText("Cancel")
                    .doNotAsk(
                        dontShowAgainOption
                    )
                    .icon(Messages.getQuestionIcon())
                    .ask(vm.project)

                // Cancel leaves every change and item untouched.
                if (!confirm) return@addActionListener
            }

            // Every change is applied before the item list is emptied in one call, instead of
            // removing items file by file.
            vm.acceptAllChanges()
            vm.clearItems()
        }
    }

    override val discardAllButton: JButton = JButton("Discard All").apply {
        addActionListener {
            val settings = CopilotAgentUserSettings.getInstance()

            if (!settings.suppressDiscardAllWarning) {
                val dontShowAgainOption = DoNotAskOptionUtils(
                    getSuppressed = { settings.suppressDiscardAllWarning },
                    setSuppressed = { settings.suppressDiscardAllWarning = it }
                )

                // The plural follows the same count rule as the label: 0 or 1 reads "file", 3
                // reads "files".
                val confirm = MessageDialogBuilder.okCancel(
                    "Discard All Changes?",
                    "This will discard all Copilot Agent edits in ${vm.itemsCount} ${if (vm.itemsCount <= 1) "file" else "files"}.\nDo you still want to discard?"
                )
                    .yesText("Yes, Discard")
                    .noText("Cancel")
                    .doNotAsk(dontShowAgainOption)
                    .icon(Messages.getQuestionIcon())
                    .ask(vm.project)

                if (!confirm) return@addActionListener
            }

            vm.discardAllChanges()
            vm.clearItems()
        }
    }

    private fun getLabelText(): String {
        // For example, a count of 0 or 1 gives "1 file changed", and 2 gives "2 files changed".
        return "${workingSetCount} ${if (workingSetCount <= 1) "file" else "files"} changed"
    }

    override fun updateLabel() {
        label.text = getLabelText()
    }

    override fun updateToolbar() {
        // The toolbar is emptied first so repeated calls never add the buttons twice.
        toolbarPanel.removeAll()

        if (vm.hasPendingUpdates) {
            toolbarPanel.add(acceptAllButton)
            toolbarPanel.add(discardAllButton)
        }

        // The minimum size is pinned to the preferred size so the layout can't squeeze the
        // buttons. With no pending updates the toolbar shrinks to an empty one, and revalidate and
        // repaint make Swing show the new children.
        toolbarPanel.minimumSize = toolbarPanel.preferredSize
        revalidate()
        repaint()
    }
}
