/*
 * Shows a single "Add Files..." action button, left-aligned, below the working-set list. Pressing
 * it opens a working-set popup anchored to the enclosing panel's scroll pane. The button's enabled
 * state and tooltip follow the view model's item count against its maximum. A subscription to
 * item-count changes re-runs the button's update on the EDT, so the button reflects the limit
 * without waiting for the next action update pass.
 */
package com.github.cyvotia.agent.edit.input

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.agent.edit.workingSet.WorkingSetPopupController
import com.github.cyvotia.agent.ui.AbstractCopilotWorkingSetViewModel
import com.github.cyvotia.ui.component.actionButtonWithText
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.impl.ActionButtonWithText
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.project.DumbAwareAction
import java.awt.FlowLayout
import javax.swing.JPanel

internal class BottomPanel(
    private val vm: CopilotEditInputWorkingSetViewModel,
): JPanel() {

    private val addButton: ActionButtonWithText

    init {
        addButton = actionButtonWithText(object : DumbAwareAction(
            "Add Files...",
            "Add files to working set",
            CopilotIcons.AddReference,
        ) {
            // The update reads view-model counts and sets presentation state, so it runs on the
            // EDT.
            override fun getActionUpdateThread() = ActionUpdateThread.EDT

            override fun actionPerformed(event: AnActionEvent) {
                val project = event.project ?: return
                val panel = this@BottomPanel

                // The lambda makes the controller read vm.workingSetFiles each time it calls it,
                // instead of a list captured when the button is pressed.
                val controller =
                    WorkingSetPopupController(project, getCurrentWorkingSet = { panel.vm.workingSetFiles })
                // The cast requires this panel to be a direct child of a
                // CopilotEditInputWorkingSetPanel; any other parent makes the cast throw
                // ClassCastException.
                val parent = parent as CopilotEditInputWorkingSetPanel
                controller.show(parent.scrollPane)
            }

            override fun update(e: AnActionEvent) {
                // Enabled only strictly below the limit, e.g. maxItemsCount 10 with 9 items is
                // enabled and with 10 items is disabled, and the tooltip then names the maximum.
                e.presentation.isEnabled = vm.itemsCount < vm.maxItemsCount
                if (e.presentation.isEnabled) {
                    e.presentation.description = "Add files to working set"
                } else {
                    e.presentation.description = "Working set limit reached (maximum ${vm.maxItemsCount} files)"
                }
            }
        })
        add(addButton)


        // Count changes may arrive off the EDT, so the button refresh is posted to the EDT;
        // without this the disabled state would lag until the platform's next update.
        vm.subscribe(AbstractCopilotWorkingSetViewModel.Topic.ItemCountChanged) {
            runInEdt {
                addButton.update()
            }
        }

        alignmentX = FlowLayout.LEFT.toFloat()
        layout = FlowLayout(
            FlowLayout.LEFT,   // alignment | 水平排列方式
            0,     // hgap      | 水平间距
            0    // vgap      | 垂直间距
        )
    }
}
