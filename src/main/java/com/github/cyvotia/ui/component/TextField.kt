/*
 * Adds a chainable way to run a block on a text field each time its document content changes.
 */
package com.github.cyvotia.ui.component

import com.intellij.ui.DocumentAdapter
import com.intellij.ui.components.JBTextField

import javax.swing.event.DocumentEvent

fun JBTextField.onTextChange(onTextChange: JBTextField.() -> Unit): JBTextField {
    document.addDocumentListener(object : DocumentAdapter() {
        override fun textChanged(e: DocumentEvent) {
            this@onTextChange.onTextChange()
        }
    })
    return this
}
