/*
 * Places the input text area's scroll pane in the centre of a borderless `BorderLayout` wrapper.
 */
package com.github.cyvotia.agent.input

import com.github.cyvotia.agent.ui.AbstractCopilotInputPanelWrapper

import java.awt.BorderLayout

import javax.swing.BorderFactory

class CopilotAgentInputPanelWrapper(component: CopilotAgentInputTextArea) :
    AbstractCopilotInputPanelWrapper(component, BorderLayout()) {
    init {
        border = BorderFactory.createEmptyBorder()
        add(scrollPane, BorderLayout.CENTER)
    }
}
