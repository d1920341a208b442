/*
 * Dialog with a single text field for entering a new conversation name, with the OK button
 * relabelled "Rename".
 */
package com.github.cyvotia.chat.session.component.dialog

import com.intellij.openapi.ui.DialogWrapper
import java.awt.Dimension
import javax.swing.Action
import javax.swing.JComponent
import javax.swing.JTextField

class RenameDialog(name: String = "") : DialogWrapper(true) {
    val textField = JTextField()

    init {
        title = "Rename Chat Conversation"
        textField.text = name
        // The whole name is preselected and the field gets focus, so typing replaces the name. The
        // minimum width is 500 pixels.
        textField.select(0, name.length)
        textField.minimumSize = Dimension(500, textField.minimumSize.height)
        myPreferredFocusedComponent = textField
        // init() builds the panel from the prepared field, so it must come last.
        init()
    }

    override fun createCenterPanel(): JComponent {
        return textField
    }

    override fun createActions(): Array<Action> {
        return arrayOf(
            okAction.apply { putValue(Action.NAME, "Rename") },
            cancelAction
        )
    }
}
