package com.github.cyvotia.chat.message

import com.github.cyvotia.style.Style
import java.awt.FlowLayout
import javax.swing.JLabel
import javax.swing.JPanel

/**
 * One row inside a collapsible list, such as a step: an optional status icon, the text and, when
 * given, a secondary text in the secondary colour.
 */
class CollapsibleListItem(
    text: String,
    secondaryText: String = "",
    icon: JLabel? = null,
) : JPanel(FlowLayout(FlowLayout.LEFT, 4, 0)) {
    val textLabel = JLabel(text)

    init {
        isOpaque = false
        icon?.let { add(it) }
        add(textLabel)
        if (secondaryText.isNotEmpty()) {
            add(JLabel(secondaryText).apply { foreground = Style.Colors.SECONDARY_TEXT })
        }
    }
}
