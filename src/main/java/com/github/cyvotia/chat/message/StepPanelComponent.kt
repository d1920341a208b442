/*
 * Shows a list of steps in a collapsible panel whose header counts the completed steps. The panel
 * starts from a waiting item with a spinner. The constructor, or a later updateSteps call, then
 * replaces the content with one sorted item per step, each with its own status icon. stop marks
 * the panel stopped and rebuilds it, so steps still running get the failure icon and the header
 * spinner is dropped.
 */
package com.github.cyvotia.chat.message

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.chat.conversation.agent.rpc.message.Step
import com.github.cyvotia.chat.panels.CollapsiblePanel
import com.github.cyvotia.style.Style
import com.intellij.icons.AllIcons
import com.intellij.ui.AnimatedIcon
import javax.swing.BorderFactory
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingConstants

class StepPanelComponent @JvmOverloads constructor(var currentSteps: MutableList<Step> = mutableListOf()) :
    CollapsiblePanel(waitingItem(), false) {

    companion object {
        private fun waitingItem(): CollapsibleListItem {
            val text = CopilotBundle.get("copilot.chat.message.waiting.text")
            return CollapsibleListItem(text, icon = loadingIcon()).apply {
                border = BorderFactory.createEmptyBorder(0, 0, 5, 0)
            }
        }

        fun loadingIcon(): JLabel {
            return JLabel(AnimatedIcon.Default(), SwingConstants.LEFT).apply {
                border = BorderFactory.createEmptyBorder(0, 3, 0, 0)
            }
        }
    }

    /**
     * Set only by stop. Once it is true, the icon methods treat running steps as failed and stop
     * showing the header spinner.
     */
    private var stopped = false

    init {
        border = Style.Borders.stepsCollapsiblePanelBorder
        isOpaque = false
        showContent()
        // Only a non-empty list is rendered and made collapsible; with the default empty list the
        // waiting item stays.
        if (currentSteps.isNotEmpty()) {
            updateSteps(currentSteps)
            makeCollapsible(true)
        }
    }

    private fun pluralizeLocalizedString(): String {
        // Counts currentSteps rather than the header's argument, which works because updateSteps
        // assigns currentSteps before it builds the header.
        val numberThoughtFor = currentSteps.count { it.isCompleted() }
        return CopilotBundle.get("copilot.chat.message.steps.success.text", numberThoughtFor)
    }

    private fun createHeader(steps: List<Step>): JPanel {
        return JPanel().apply {
            isOpaque = false
            // Is null unless some step is running and the panel is not stopped, in which case the
            // header holds only the label.
            icon(steps)?.let {
                add(it)
            }
            add(JLabel(pluralizeLocalizedString()).apply {
                foreground = Style.Colors.SECONDARY_TEXT
            })
        }
    }

    fun updateSteps(steps: List<Step>) {
        // An empty list returns early and keeps the previous steps and items. The sort below is
        // stable, so running A, completed B, failed C, completed D becomes B, D, C, A.
        if (steps.isEmpty()) return
        // completed steps first, then failed steps, then the rest
        currentSteps = steps.sortedWith(compareBy({ it.isNotCompleted() }, { it.isNotFailed() })).toMutableList()
        // set the collapsed/expanded header
        setTriggerComponent(createHeader(steps))
        // clean up any existing list items
        contentPanel.removeAll()
        // add one list item for each step
        currentSteps.forEachIndexed { index, step ->
            val collapsibleListItem = CollapsibleListItem(
                text = step.title,
                secondaryText = step.error?.message ?: "",
                icon = icon(step)
            ).apply {
                // Only the first item gets 1px of top padding; every item is indented 8px and has
                // 4px below it.
                border = BorderFactory.createEmptyBorder(if (index == 0) 1 else 0, 8, 4, 0)
            }
            addContent(collapsibleListItem)
        }
        revalidate()
        repaint()
    }

    /**
     * Refreshes the panel with the current steps.
     */
    fun stop() {
        stopped = true
        // Rebuilds from the same list so that the icons reflect stopped; if no steps were ever
        // set, updateSteps returns early and nothing is redrawn.
        updateSteps(currentSteps)
        revalidate()
        repaint()
    }

    /**
     * After stop, a running step is mapped to "failed", which, like any status other than
     * completed or running, takes the else branch.
     */
    private fun icon(step: Step): JLabel = when (if (stopped && step.isRunning()) "failed" else step.status) {
        "completed" -> JLabel(AllIcons.General.InspectionsOK).apply { toolTipText = "completed" }
        "running" -> loadingIcon()
        else -> JLabel(AllIcons.Debugger.Db_invalid_breakpoint).apply { border = BorderFactory.createEmptyBorder(3, 0, 0, 0) }
    }

    private fun icon(steps: List<Step>): JLabel? = when {
        !stopped && steps.map { it.status }.contains("running") -> loadingIcon()
        else -> null
    }

    fun getIsCollapsible(): Boolean = isCollapsible

    /**
     * Derives hidden from the visibility of the inherited contentPanel.
     */
    fun getIsContentHidden(): Boolean = !contentPanel.isVisible
}
