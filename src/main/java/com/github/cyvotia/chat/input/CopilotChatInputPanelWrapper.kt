/*
 * Places the scroll pane, which comes from the base wrapper and holds the chat text area, in the
 * center of a BorderLayout panel.
 */
package com.github.cyvotia.chat.input

import com.github.cyvotia.agent.ui.AbstractCopilotInputPanelWrapper
import java.awt.BorderLayout

class CopilotChatInputPanelWrapper(
    component: CopilotChatInputTextArea,
): AbstractCopilotInputPanelWrapper(
        component,
        BorderLayout(),
    ) {
    init {
        this.add(scrollPane, BorderLayout.CENTER)
    }
}
