package com.github.cyvotia.chat.followup

import com.intellij.util.ui.JBUI
import javax.swing.BoxLayout
import javax.swing.JPanel

/**
 * Stacks the suggested follow-ups of the last answer vertically, above the chat input.
 */
class FollowUpPanel : JPanel() {
    init {
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        isOpaque = false
        border = JBUI.Borders.empty(4, 8)
    }
}
