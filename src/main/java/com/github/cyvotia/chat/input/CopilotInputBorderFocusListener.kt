package com.github.cyvotia.chat.input

import com.github.cyvotia.style.Style
import com.intellij.ui.RoundedLineBorder
import com.intellij.util.ui.JBUI
import java.awt.event.FocusEvent
import java.awt.event.FocusListener
import javax.swing.JComponent
import javax.swing.border.Border

/**
 * Highlights a chat input while its text area has the focus. By default it swaps [owner]'s border
 * between [focusBorder] and [unfocusedBorder]; callers that pad the border pass their own actions.
 * The owner is repainted after each action.
 */
class CopilotInputBorderFocusListener(
    private val owner: JComponent,
    focusGained: () -> Unit = { owner.border = focusBorder },
    focusLost: () -> Unit = { owner.border = unfocusedBorder },
) : FocusListener {
    private val onFocusGained = focusGained
    private val onFocusLost = focusLost

    override fun focusGained(e: FocusEvent?) {
        onFocusGained()
        owner.revalidate()
        owner.repaint()
    }

    override fun focusLost(e: FocusEvent?) {
        onFocusLost()
        owner.revalidate()
        owner.repaint()
    }

    companion object {
        private const val ARC = 8

        /**
         * Built on each read, so it follows the current theme.
         */
        val focusBorder: Border
            get() = RoundedLineBorder(JBUI.CurrentTheme.Focus.focusColor(), ARC, 1)

        val unfocusedBorder: Border
            get() = RoundedLineBorder(Style.Colors.SEPARATOR_COLOR, ARC, 1)
    }
}
