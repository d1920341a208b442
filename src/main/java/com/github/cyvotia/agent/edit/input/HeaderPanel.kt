/*
 * Builds the header above the edit working set: a file-count label, a tooltip once the limit is
 * reached, and a toolbar of Accept All, Discard All and Clear buttons. init subscribes to
 * working-set events, then sets the label and builds the UI, while updateLabel and updateToolbar
 * are overrides the base class can call to refresh. Accept All and Discard All ask for
 * confirmation unless the user settings suppress it, and the dialog's do-not-ask checkbox writes
 * back into those settings.
 */
package com.github.cyvotia.agent.edit.input

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.agent.edit.settings.CopilotEditsUserSettings
import com.github.cyvotia.agent.ui.AbstractWorkingSetHeaderPanel
import com.github.cyvotia.ui.component.actionButton
import com.github.cyvotia.util.DoNotAskOptionUtils
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.ui.MessageDialogBuilder
import com.intellij.openapi.ui.Messages
import com.intellij.util.ui.JBUI
import java.awt.Dimension
import javax.swing.JButton

class HeaderPanel(vm: CopilotEditInputWorkingSetViewModel) :
    AbstractWorkingSetHeaderPanel(vm) {
    /**
     * Counts of 0 and 1 use "file", e.g. "Working set (1 file)"; 2 gives "Working set (2 files)".
     */
    private fun getLabelText() =
        "Working set ($workingSetCount ${if (workingSetCount <= 1) "file" else "files"})"

    /**
     * Redeclared with the concrete view-model type so acceptAllChanges, discardAllChanges and
     * clearItems are reachable.
     */
    override val vm = vm

    init {
        subscribeToWorkingSetEvents()
        updateLabel()
        initializeUI()
    }

    override val acceptAllButton = JButton("Accept All").apply {
        addActionListener {
            val settings = CopilotEditsUserSettings.getInstance()
            // Once the warning is suppressed the dialog is skipped and changes are accepted at
            // once.
            if (settings.suppressAcceptAllWarning.not()) {
                // The checkbox state is read and written through these lambdas, so ticking it sets
                // suppressAcceptAllWarning for later clicks.
                val doNotAsk = DoNotAskOptionUtils(
                    getSuppressed = { settings.suppressAcceptAllWarning },
                    setSuppressed = { settings.suppressAcceptAllWarning = it },
                )
                val result = MessageDialogBuilder.okCancel(
                    "Accept All Changes?",
                    "AI-generated changes may be incorrect.\nPlease review them before saving."
                )
                    .yesText("Accept All")
                    .noText("Cancel").doNotAsk(doNotAsk)
                    .icon(Messages.getQuestionIcon())
                    .ask(this@HeaderPanel.vm.project)
                // Cancel leaves every pending change as it is.
                if (!result) return@addActionListener
            }

            this@HeaderPanel.vm.acceptAllChanges()
        }
    }

    override val discardAllButton: JButton = JButton("Discard All").apply {
        addActionListener {
            val settings = CopilotEditsUserSettings.getInstance()
            if (settings.suppressDiscardAllWarning.not()) {
                val doNotAsk = DoNotAskOptionUtils(
                    getSuppressed = { settings.suppressDiscardAllWarning },
                    setSuppressed = { settings.suppressDiscardAllWarning = it },
                )
                // The file count uses vm.itemsCount with the same singular rule as the label.
                val result = MessageDialogBuilder.okCancel(
                    "Discard All Changes?",
                    "This will discard all Copilot edits in ${this@HeaderPanel.vm.itemsCount} ${
                        if (this@HeaderPanel.vm.itemsCount <= 1) "file" else "files"
                    }.\nDo you still want to discard?"
                ).yesText("Yes, Discard")
                    .noText("Cancel").doNotAsk(doNotAsk)
                    .icon(Messages.getQuestionIcon())
                    .ask(this@HeaderPanel.vm.project)
                if (!result) return@addActionListener
            }

            this@HeaderPanel.vm.discardAllChanges()
        }
    }

    private val clearButton = actionButton(
        object : AnAction(
            "Clear Working Set", "Clear working set", CopilotIcons.CopilotEdits.ClearWorkingSet
        ) {
            override fun getActionUpdateThread() = ActionUpdateThread.EDT

            // Clears the whole working set without a confirmation dialog.
            override fun actionPerformed(event: AnActionEvent) = vm.clearItems()
        })

    override fun updateLabel() {
        label.text = getLabelText()

        val fontMetrics = label.getFontMetrics(label.font)
        val textHeight = fontMetrics.height
        // Height is the font's line height plus 15 scaled pixels; e.g. a 16 px line at 100% scale
        // gives 31.
        val preferredHeight = textHeight + JBUI.scale(LABEL_VERTICAL_PADDING)
        label.preferredSize = Dimension(label.preferredSize.width, preferredHeight)
        // A zero minimum width lets the label shrink sideways while keeping its height.
        label.minimumSize = Dimension(0, preferredHeight)
        // The tooltip appears only when the count reaches or exceeds maxItemsCount.
        toolTipText = if (workingSetCount < vm.maxItemsCount)
            null
        else
            "Working set limit reached (maximum ${vm.maxItemsCount} files)"
    }

    override fun updateToolbar() {
        // The toolbar is rebuilt from scratch on each call, so buttons appear and vanish with the
        // current state.
        toolbarPanel.removeAll()
        if (vm.hasPendingUpdates) {
            toolbarPanel.add(acceptAllButton)
            toolbarPanel.add(discardAllButton)
        }

        // Clear is offered only when the set holds at least one file.
        if (vm.itemsCount > 0)
            toolbarPanel.add(clearButton)

        // Fix the minimumSize to the preferredSize
        toolbarPanel.minimumSize = toolbarPanel.preferredSize

        // Children changed, so layout is recomputed before repainting.
        revalidate()
        repaint()
    }

    companion object {
        private const val LABEL_VERTICAL_PADDING = 15
    }
}
