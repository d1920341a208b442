package com.github.cyvotia.chat.message

import javax.swing.JPanel
import org.jdesktop.swingx.VerticalLayout

/**
 * Transparent panel that stacks message content vertically
 */
class MessageContentPanel : JPanel(VerticalLayout()) {
    init {
        // Transparent so the parent's background shows behind the stacked content.
        isOpaque = false
    }
}
