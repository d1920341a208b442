/*
 * Transparent Swing panel that takes the shared authentication-confirmation button-group border
 * from the style.
 */
package com.github.cyvotia.chat.message

import com.github.cyvotia.style.Style
import javax.swing.JPanel

class ButtonPanel : JPanel() {
    init {
        isOpaque = false
        border = Style.Borders.authConfirmationButtonGroupBorder
    }
}
