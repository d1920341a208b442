/*
 * Stacks the text area's inherited scroll pane vertically inside this wrapper for the edit input
 * panel.
 */
package com.github.cyvotia.agent.edit.input

import com.github.cyvotia.agent.ui.AbstractCopilotInputPanelWrapper
import javax.swing.BoxLayout

class CopilotEditInputPanelWrapper(component: CopilotEditInputTextArea) :
    AbstractCopilotInputPanelWrapper(component) {
    init {
        add(scrollPane)
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
    }
}
