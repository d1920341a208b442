/*
 * Confirmation dialog for deleting one conversation or all of them, with the OK button relabelled
 * "Delete".
 */
package com.github.cyvotia.chat.session.component.dialog

import com.github.cyvotia.chat.session.ChatSession
import com.intellij.openapi.ui.DialogWrapper
import javax.swing.Action
import javax.swing.JComponent
import javax.swing.JLabel

class DeleteDialog(private val sessionName: String?, all: Boolean = false) : DialogWrapper(true) {
    /**
     * Convenience constructor that takes the session itself. A null session or a null name
     * produces the "all conversations" message.
     */
    constructor(chatSession: ChatSession? = null, all: Boolean = false) : this(chatSession?.name?.value, all)

    init {
        // The title depends on all, while the message depends on sessionName, so the two are
        // chosen independently.
        title = if (all) "Delete All Copilot Chat Conversations" else "Delete Current Copilot Chat Conversation"
        setSize(350, 150)
        // init() builds the dialog from createCenterPanel and createActions, so the title and size
        // must be set before it.
        init()
    }

    override fun createCenterPanel(): JComponent {
        return JLabel(
            """<html>Delete ${if (sessionName == null) "all conversations" else "the current conversation \"$sessionName\""}? This action can't be undone.</html>"""
        )
    }

    override fun createActions(): Array<Action> {
        return arrayOf(
            okAction.apply { putValue(Action.NAME, "Delete") },
            cancelAction
        )
    }
}
